// Stand-in for the Kontakt beacon SDK, which no registry serves.
package com.kontakt.sdk.android.cloud.api;

import com.kontakt.sdk.android.cloud.api.executor.devices.DevicesRequestExecutor;

/** Stands in for Kontakt Cloud's devices API. */
public class DevicesApi {

    public DevicesRequestExecutor fetch() {
        return new DevicesRequestExecutor();
    }
}
