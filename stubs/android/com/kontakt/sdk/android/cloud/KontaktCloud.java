// Stand-in for the Kontakt beacon SDK, which no registry serves.
package com.kontakt.sdk.android.cloud;

import com.kontakt.sdk.android.cloud.api.DevicesApi;

/** Stands in for Kontakt's cloud client; only its device lookup is used. */
public class KontaktCloud {

    KontaktCloud() {
    }

    public DevicesApi devices() {
        return new DevicesApi();
    }
}
