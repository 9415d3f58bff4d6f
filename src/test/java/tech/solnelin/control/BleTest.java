/*
 * Robolectric tests of the Bluetooth bridge actions ble.scan, ble.connect, ble.read, ble.write and
 * ble.disconnect, driven through shadowed adapter, device and GATT objects. connect() builds the
 * state both tests share: the activity in a and the GATT the device opened in gatt, with a service
 * of four characteristics. The first test walks a full read, write and disconnect; the second
 * covers refused writes, a busy operation slot and the timeout that drops the link and tells the
 * page.
 */
package tech.solnelin.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.solnelin.control.Harness.app;
import static tech.solnelin.control.Harness.await;
import static tech.solnelin.control.Harness.call;
import static tech.solnelin.control.Harness.send;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * uuid(n) joins "d73c100" and n to this tail, giving d73c1001 to d73c1004 for n from 1 to 4.
     */
    static final String TAIL = "-856c-4a55-9a87-7bf92ca74001";
    MainActivity a; BluetoothGatt gatt;

    static String uuid(int n) { return "d73c100" + n + TAIL; }

    /** Robolectric's Bluetooth shadows play the controller: found by the scan, chosen in the list, connected, its service discovered. */
    void connect() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        a = Harness.start();
        String scan = send(a, "ble.scan", "{}");
        BluetoothDevice device = adapter.getRemoteDevice("C0:FF:EE:00:7F:2A");
        shadowOf(device).setName("SOLNELIN-7F2A");
        // The result goes straight to the callback the scanner registered; idling the looper then
        // shows the chooser dialog.
        shadowOf(a.ble.scanner).getScanCallbacks().iterator().next().onScanResult(1, new ScanResult(device, null, -40, 0));
        ShadowLooper.idleMainLooper();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The device is expected at position 1 of the chooser list; clicking it resolves the
        // pending scan with its name.
        assertEquals("SOLNELIN-7F2A", list.getItemAtPosition(1));
        list.performItemClick(null, 1, 0);
        assertEquals("SOLNELIN-7F2A", await(a, scan).getJSONObject("value").getString("name"));
        String connect = send(a, "ble.connect", "{}");
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(BleLink.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Odd n makes a readable characteristic and even n a writable one, each valued {n, 42}: 1
        // and 3 read, 2 and 4 write.
        for (int n = 1; n <= 4; n++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid(n)),
                n % 2 == 1 ? BluetoothGattCharacteristic.PROPERTY_READ : BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
            c.setValue(new byte[]{(byte) n, 42});
            service.addCharacteristic(c);
        }
        shadowOf(gatt).addDiscoverableService(service);
        // notifyConnection triggers the connected callback; discovery then finds the service added
        // above and the pending connect answers ok.
        shadowOf(gatt).notifyConnection(device.getAddress());
        assertTrue(await(a, connect).getBoolean("ok"));
    }

    String error(String action, String params) throws Exception { return call(a, action, params).getString("error"); }

    @Test public void scanConnectReadWriteAndDisconnect() throws Exception {
        connect();
        // uuid(3) holds {3, 42}, bytes 0x03 0x2A, whose Base64 is "Ayo=".
        assertEquals("Ayo=", call(a, "ble.read", "{\"uuid\":\"" + uuid(3) + "\"}").getString("value"));
        // "AQID" decodes to {1, 2, 3}, which the shadow GATT records as the latest written bytes.
        assertTrue(call(a, "ble.write", "{\"uuid\":\"" + uuid(2) + "\",\"data\":\"AQID\"}").getBoolean("ok"));
        assertArrayEquals(new byte[]{1, 2, 3}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(call(a, "ble.disconnect", "{}").getBoolean("ok"));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test public void refusedWritesTakeNoSlotAndASilentDeviceTimesOut() throws Exception {
        connect();
        // uuid(1) only allows reading, so the write is refused; the read accepted further on shows
        // the refusal left no operation in progress.
        assertEquals("Bluetooth: Запис не дозволений", error("ble.write", "{\"uuid\":\"" + uuid(1) + "\",\"data\":\"AQID\"}"));
        // Seven copies make 28 Base64 characters, which decode to 21 bytes, and the link rejects
        // that packet as too large.
        assertEquals("Bluetooth: Пакет Bluetooth завеликий", error("ble.write", "{\"uuid\":\"" + uuid(4) + "\",\"data\":\"" + "QUFB".repeat(7) + "\"}"));
        // An empty callback swallows every GATT event, so the next read never completes and keeps
        // the single operation slot taken.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {});
        String read = send(a, "ble.read", "{\"uuid\":\"" + uuid(1) + "\"}");
        // While that read is pending, any further operation is refused as busy.
        assertEquals("Bluetooth: Попередня операція Bluetooth ще виконується", error("ble.write", "{\"uuid\":\"" + uuid(2) + "\",\"data\":\"AQID\"}"));
        List<String> page = new ArrayList<>();
        // The replacement WebView records each script the bridge would run, in order, instead of
        // running it.
        a.web = new WebView(a) { @Override public void evaluateJavascript(String js, ValueCallback<String> c) { page.add(js); } };
        // Idling 25 s lets the read's timeout fire for the silent device.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        // The timed-out read is failed first, then the page hears of the disconnect, and the GATT
        // is closed.
        assertTrue(page.get(0).startsWith("window.__nativeResult(\"" + read + "\",{\"ok\":false,\"error\":\"Пристрій не відповів"));
        assertEquals("window.__nativeBleDisconnected&&window.__nativeBleDisconnected()", page.get(1));
        assertTrue(shadowOf(gatt).isClosed());
        // Called directly with null params after the drop, ble.scan answers ok false as the third
        // script; the disconnect's reply is not checked.
        a.ble.execute("s", "ble.scan", null);
        a.ble.execute("d", "ble.disconnect", null);
        assertTrue(page.get(2).contains("\"s\",{\"ok\":false"));
    }
}
