// Stand-in for the Kontakt beacon SDK, which no registry serves.
package com.kontakt.sdk.android.ble.connection;

/** Stands in for the Kontakt SDK's callback for a connected scanning service. */
public interface OnServiceReadyListener {

    void onServiceReady();
}
