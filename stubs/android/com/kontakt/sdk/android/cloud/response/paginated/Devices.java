// Stand-in for the Kontakt beacon SDK, which no registry serves.
package com.kontakt.sdk.android.cloud.response.paginated;

import com.kontakt.sdk.android.common.model.Device;

import java.util.List;

/** Stands in for the Kontakt SDK's page of cloud devices. */
public class Devices {

    private final List<Device> content;

    public Devices(List<Device> content) {
        this.content = content;
    }

    public List<Device> getContent() {
        return content;
    }
}
