// Stand-in for the Kontakt beacon SDK, which no registry serves.
package com.kontakt.sdk.android.common.model;

/** Stands in for the Kontakt SDK's cloud device. */
public class Device {

    private final Shuffles shuffles;

    public Device(Shuffles shuffles) {
        this.shuffles = shuffles;
    }

    public Shuffles getShuffles() {
        return shuffles;
    }
}
