// Stand-in for the Kontakt beacon SDK, which no registry serves.
package com.kontakt.sdk.android.cloud.api.executor.devices;

import android.os.Handler;
import android.os.Looper;

import com.kontakt.sdk.android.cloud.response.CloudCallback;
import com.kontakt.sdk.android.cloud.response.CloudHeaders;
import com.kontakt.sdk.android.cloud.response.paginated.Devices;
import com.kontakt.sdk.android.common.model.Device;
import com.kontakt.sdk.android.common.model.IBeaconId;
import com.kontakt.sdk.android.common.model.Shuffles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for Kontakt Cloud's device fetch. The cloud's devices come from the system property
 * "kontakt.cloud": comma-separated uniqueId=uuid/major/minor[;uuid/major/minor...], the iBeacon ids
 * each device shuffles through. The answer, possibly empty, arrives on the main looper.
 */
public class DevicesRequestExecutor {

    private List<String> ids = new ArrayList<>();

    public DevicesRequestExecutor withIds(String... ids) {
        this.ids = Arrays.asList(ids);
        return this;
    }

    public void execute(final CloudCallback<Devices> callback) {
        final List<Device> found = new ArrayList<>();
        for (String entry : System.getProperty("kontakt.cloud", "").split(",")) {
            String[] device = entry.trim().split("=", 2);
            if (device.length < 2 || !ids.contains(device[0])) continue;
            List<IBeaconId> shuffles = new ArrayList<>();
            for (String id : device[1].split(";")) {
                String[] parts = id.trim().split("/");
                shuffles.add(new IBeaconId(UUID.fromString(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
            }
            found.add(new Device(new Shuffles(shuffles)));
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(new Devices(found), new CloudHeaders()));
    }
}
