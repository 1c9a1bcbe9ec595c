// Stand-in for the Kontakt beacon SDK, which no registry serves.
package com.kontakt.sdk.android.ble.manager;

import android.content.Context;

/** Stands in for the Kontakt SDK's factory of the stand-in {@link ProximityManager}. */
public class ProximityManagerFactory {

    public static ProximityManager create(Context context) {
        return new ProximityManager();
    }
}
