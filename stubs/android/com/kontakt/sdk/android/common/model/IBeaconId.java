// Stand-in for the Kontakt beacon SDK, which no registry serves.
package com.kontakt.sdk.android.common.model;

import java.util.UUID;

/** Stands in for the Kontakt SDK's iBeacon id (proximity UUID, major, minor). */
public class IBeaconId {

    private final UUID proximity;
    private final int major;
    private final int minor;

    public IBeaconId(UUID proximity, int major, int minor) {
        this.proximity = proximity;
        this.major = major;
        this.minor = minor;
    }

    public UUID getProximity() {
        return proximity;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
