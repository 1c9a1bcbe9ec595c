// Stand-in for the Kontakt beacon SDK, which no registry serves.
package com.kontakt.sdk.android.common;

import android.content.Context;

/** Stands in for the Kontakt SDK's entry point; the stand-in radio and cloud need no set-up. */
public class KontaktSDK {

    public static KontaktSDK initialize(Context context) {
        return new KontaktSDK();
    }
}
