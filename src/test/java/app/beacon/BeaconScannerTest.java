/*
 * Checks how BeaconScanner turns a BLE advertisement into Beacon objects. scan starts a scanner on
 * Robolectric's shadow adapter, wraps the given advertising bytes in a ScanResult, hands it to
 * every callback the scanner registered, and collects what the scanner reports. One test expects
 * an iBeacon record to give one beacon with a hex uuid and decimal major and minor strings; the
 * other expects a non-iBeacon manufacturer record to give none.
 */
package app.beacon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeaconScannerTest {

    private static List<Beacon> scan(byte[] ad) {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        List<Beacon> found = new ArrayList<>();
        new BeaconScanner(context, found::add).startScan();
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(ad), -60, 0);
        // The callbacks are called synchronously, so the list is complete when scan returns; if
        // startScan registered no callback, the list stays empty.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return found;
    }

    @Test
    public void iBeaconRecordGivesZeroPaddedUuidMajorAndMinor() {
        List<Beacon> found = scan(new byte[]{2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15,
                (byte) 0xf7, (byte) 0x82, 0x6d, (byte) 0xa6, 0x0a, (byte) 0xa2, 0x4e, (byte) 0x98,
                (byte) 0x80, 0x24, (byte) 0xbc, 0x5b, 0x71, (byte) 0xe0, 0x09, 0x3e,
                0, 1, 1, 2, (byte) 0xc5});
        assertEquals(1, found.size());
        assertEquals("f7826da60aa24e988024bc5b71e0093e", found.get(0).getUuid());
        assertEquals("1", found.get(0).getMajor());
        assertEquals("258", found.get(0).getMinor());
    }

    @Test
    public void otherAppleAdvertisingIsNoBeacon() {
        assertEquals(0, scan(new byte[]{2, 1, 6, 0x0a, (byte) 0xff, 0x4c, 0, 0x10, 0x05, 0x01, 0x18, 0x44, 0x33, 0x22}).size());
    }
}
