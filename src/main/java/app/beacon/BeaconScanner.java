/*
 * Scans for Bluetooth LE advertisements and turns those with an iBeacon payload into Beacon
 * objects for one BeaconListener. The constructor gets the adapter from the system Bluetooth
 * service, and startScan and stopScan share a scanning flag, so repeated calls do nothing. On API
 * 21 and up, results arrive in ScanResultHandler, which reads the 23-byte manufacturer payload
 * with ShortFrameParser. Below that, leScanCallback parses the whole raw advertisement with
 * BeaconFrameParser. Both callbacks pass the device MAC along with the uuid, major and minor.
 */
package app.beacon;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.obvaza.adminv2.arsenal.AppLog;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class BeaconScanner {

    private BluetoothAdapter adapter;
    private BluetoothLeScanner leScanner;


    private ScanResultHandler scanCallback;

    BluetoothManager bluetoothManager;

    private Context context;
    /**
     * Set before any scanner call and cleared before stopping, so a second start or stop while
     * already in that state is a no-op.
     */
    private boolean scanning = false;

    private BeaconListener listener;

    /**
     * Looks up the adapter at once, so startScan and stopScan need no further setup.
     */
    public BeaconScanner(Context context, BeaconListener listener) {
        AppLog.log("kkkkkkkkk","llllllll");
        this.context = context;
        this.listener = listener;

        initAdapter();
    }

    private void initAdapter() {
       bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        AppLog.log("kkkkkkkkk","llllllll");
        adapter = bluetoothManager.getAdapter();
    }

    public boolean isScanning() {

        return scanning;
    }

    /**
     * Start scanning for iBeacon devices.
     * <p/>
     * Make sure to check {@link PackageManager#hasSystemFeature(String)} for {@link PackageManager#FEATURE_BLUETOOTH_LE}
     * and {@link BluetoothAdapter#isEnabled()} before you call this function.
     */

    public void startScan() {
        if (!scanning) {
            scanning = true;
            // API 21 and newer use BluetoothLeScanner with ScanResultHandler; older versions use
            // the adapter-level startLeScan with leScanCallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                leScanner = adapter.getBluetoothLeScanner();
                // A new handler is made on each start, and stopScan must pass this same instance
                // to end the scan it began.
                scanCallback = new ScanResultHandler();
                if (leScanner != null) {
                    // An empty filter list reports every advertisement, and a report delay of 0
                    // delivers each result as it arrives instead of in batches.
                    leScanner.startScan(new ArrayList<ScanFilter>(),
                            new ScanSettings.Builder().setReportDelay(0).setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(),
                            scanCallback);
                }
            } else {
                adapter.startLeScan(leScanCallback);
            }
        }
    }

    public void stopScan() {
        if (scanning) {
            try {
                // The flag is cleared first, so even if stopping throws, a later startScan tries
                // again; the exceptions are printed, not rethrown.
                scanning = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (leScanner != null) {
                        leScanner.stopScan(scanCallback);
                    }
                } else {
                    if (adapter != null) {
                        adapter.stopLeScan(leScanCallback);
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class ScanResultHandler extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord != null) {
                // This is the payload under manufacturer id 76 with the id bytes stripped; get
                // returns null when the advertisement has none.
                byte[] record = scanRecord.getManufacturerSpecificData().get(76);

                // Apple's data is an iBeacon frame only with type 0x02 and length 0x15: uuid, major,
                // minor and power
                if (record != null && record.length == 23 && record[0] == 0x02 && record[1] == 0x15) {
                    String uuid;
                    String major;
                    String minor;
                    try {
                        // Given the 23-byte layout checked above, this yields a 32-character hex
                        // uuid from bytes 2-17, then decimal major and minor from bytes 18-21.
                        uuid = ShortFrameParser.parseUuid(record);
                        major = ShortFrameParser.parseMajor(record);
                        minor = ShortFrameParser.parseMinor(record);


                        // The parsers never return null, so this check only holds back the call
                        // when no listener is set.
                        if (uuid != null && major != null && minor != null && listener != null) {
                            listener.onBeaconFound(
                                    new Beacon(result.getDevice().getAddress(), uuid, major, minor));
                        }


                    } catch (Exception ex) {
                        // If parsing throws, the listener still gets a Beacon with the MAC and
                        // empty uuid, major and minor.
                        ex.printStackTrace();

                        listener.onBeaconFound(
                                new Beacon(result.getDevice().getAddress(), "", "", ""));

                    }


                }
            }
        }




    }

    /**
     * Callback for the legacy BLE scanner, used below API level 21.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // These start as null so that if any parser throws, the check below sends no Beacon;
            // the parsers themselves always return a string.
            String uuid = null;
            String major = null;
            String minor = null;
            try {
                AppLog.log("ContentValues", "BLE device found: " + bluetoothDevice.getName() + "; MAC " +
                        bluetoothDevice.getAddress());
                uuid = BeaconFrameParser.parseUuid(scanRecord);
                major = BeaconFrameParser.parseMajor(scanRecord);
                minor = BeaconFrameParser.parseMinor(scanRecord);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (uuid != null && major != null && minor != null && listener != null) {
                listener.onBeaconFound(
                        new Beacon(bluetoothDevice.getAddress(), uuid, major, minor));
            }
            else {

                // Reached when parsing threw or no listener is set; it starts classic Bluetooth
                // discovery instead of reporting a beacon.
                adapter.startDiscovery();
            }
        }
    };






    // GATT callback; it is created but never registered
    {
        // Logs each connection state change; on connect it asks for service discovery, and on
        // disconnect it closes the GATT client.
        new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            Log.d("BLED-GATT", "STATE_CONNECTED");
                            gatt.discoverServices();
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            Log.d("BLED-GATT", "STATE_DISCONNECTED");
                            gatt.close();
                            break;
                        default:
                            Log.d("BLED-GATT", "STATE_OTHER");
                            break;
                    }
                }
            };
    }
}
