// Stand-in for the Kontakt beacon SDK, which no registry serves.
package com.kontakt.sdk.android.ble.manager;

import android.os.Handler;
import android.os.Looper;

import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.listeners.EddystoneListener;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.kontakt.sdk.android.common.profile.IEddystoneDevice;
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Kontakt SDK's ProximityManager (the beacon radio). The beacons in range are read
 * at each startScanning() from system properties: "kontakt.beacons" lists iBeacons as
 * uniqueId[:batteryPercent], comma-separated; "kontakt.eddystones" lists Eddystone unique ids,
 * comma-separated. The service is ready and each beacon discovered on the main looper.
 */
public class ProximityManager {

    private static final IBeaconRegion EVERYWHERE = new IBeaconRegion() {
    };
    private static final IEddystoneNamespace ANY_NAMESPACE = new IEddystoneNamespace() {
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private IBeaconListener iBeaconListener;
    private EddystoneListener eddystoneListener;
    private boolean connected;
    private boolean scanning;

    ProximityManager() {
    }

    public void setIBeaconListener(IBeaconListener listener) {
        iBeaconListener = listener;
    }

    public void setEddystoneListener(EddystoneListener listener) {
        eddystoneListener = listener;
    }

    /**
     * Marks the manager connected and posts onServiceReady, whereas the Kontakt SDK first binds to
     * its scanning service.
     */
    public void connect(final OnServiceReadyListener listener) {
        connected = true;
        handler.post(listener::onServiceReady);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Reports the beacons once per call and never again until restarted, whereas the SDK keeps
     * scanning and sending updates until stopped.
     */
    public void startScanning() {
        if (connected && !scanning) {
            scanning = true;
            handler.post(this::reportBeaconsInRange);
        }
    }

    public void stopScanning() {
        scanning = false;
    }

    public void disconnect() {
        scanning = false;
        connected = false;
    }

    /**
     * No beacon is ever reported lost here, unlike in the SDK, which calls onIBeaconLost and
     * onEddystoneLost when a beacon leaves range.
     */
    private void reportBeaconsInRange() {
        List<IBeaconDevice> iBeacons = new ArrayList<>();
        for (String entry : read("kontakt.beacons")) {
            String[] parts = entry.split(":");
            iBeacons.add(new Beacon(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 100));
        }
        List<IEddystoneDevice> eddystones = new ArrayList<>();
        for (String entry : read("kontakt.eddystones")) {
            eddystones.add(new Beacon(entry, 100));
        }
        for (IBeaconDevice iBeacon : iBeacons) {
            if (scanning && iBeaconListener != null) iBeaconListener.onIBeaconDiscovered(iBeacon, EVERYWHERE);
        }
        for (IEddystoneDevice eddystone : eddystones) {
            if (scanning && eddystoneListener != null) eddystoneListener.onEddystoneDiscovered(eddystone, ANY_NAMESPACE);
        }
        if (scanning && iBeaconListener != null && !iBeacons.isEmpty()) iBeaconListener.onIBeaconsUpdated(iBeacons, EVERYWHERE);
        if (scanning && eddystoneListener != null && !eddystones.isEmpty()) eddystoneListener.onEddystonesUpdated(eddystones, ANY_NAMESPACE);
    }

    private static List<String> read(String property) {
        List<String> entries = new ArrayList<>();
        for (String entry : System.getProperty(property, "").split(",")) {
            if (!entry.trim().isEmpty()) entries.add(entry.trim());
        }
        return entries;
    }

    private static class Beacon implements IBeaconDevice, IEddystoneDevice {
        private final String uniqueId;
        private final int batteryPower;

        Beacon(String uniqueId, int batteryPower) {
            this.uniqueId = uniqueId;
            this.batteryPower = batteryPower;
        }

        public String getUniqueId() {
            return uniqueId;
        }

        public int getBatteryPower() {
            return batteryPower;
        }

        @Override
        public String toString() {
            return "Beacon{uniqueId=" + uniqueId + ", batteryPower=" + batteryPower + "}";
        }
    }
}
