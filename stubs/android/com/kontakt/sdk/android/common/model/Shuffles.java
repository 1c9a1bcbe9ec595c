// Stand-in for the Kontakt beacon SDK, which no registry serves.
package com.kontakt.sdk.android.common.model;

import java.util.List;

/** Stands in for the Kontakt SDK's shuffled ids of a cloud device. */
public class Shuffles {

    private final List<IBeaconId> iBeaconShuffles;

    public Shuffles(List<IBeaconId> iBeaconShuffles) {
        this.iBeaconShuffles = iBeaconShuffles;
    }

    public List<IBeaconId> getIBeaconShuffles() {
        return iBeaconShuffles;
    }
}
