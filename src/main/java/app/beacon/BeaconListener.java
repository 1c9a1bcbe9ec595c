/*
 * Receives each Beacon that BeaconScanner builds from a scan result.
 */
package app.beacon;

public interface BeaconListener {
    public void onBeaconFound(Beacon beacon);
}
