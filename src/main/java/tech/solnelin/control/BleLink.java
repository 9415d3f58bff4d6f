/*
 * Bridges BLE requests from MainActivity to Android's scanner and GATT client, and answers each
 * request id through activity.success or activity.failure. execute moves every request onto the
 * main thread and dispatches it. scan fills a chooser dialog from service-filtered scan results,
 * and a tap stores the device in selected. connect, read and write each go through begin, which
 * holds one pending id with a 25 s deadline. GATT callbacks are checked by finishFrom against the
 * current gatt and pendingOperation before finish answers and clears that state. close tears down
 * the scan, the connection and any pending request.
 */
package tech.solnelin.control;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/** Native BLE bridge: scans for SOLNELIN and shows a device chooser. */
final class BleLink {
    /**
     * Used both as the scan filter and as the service that must exist after discovery. Allowed
     * characteristic UUIDs differ from it only in the eighth hex digit (1 to 4 instead of 0).
     */
    static final UUID SERVICE = UUID.fromString("d73c1000-856c-4a55-9a87-7bf92ca74001");

    final MainActivity activity;
    /**
     * Deadlines run on the main looper, the same thread that changes every other field, so no
     * locking is needed.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Positions here match the rows adapter, so a tapped list position maps back to a device.
     */
    final List<BluetoothDevice> devices = new ArrayList<>();
    final Map<BluetoothDevice, String> advertisedNames = new HashMap<>();
    BluetoothLeScanner scanner;
    AlertDialog chooser;
    BluetoothDevice selected;
    /**
     * Non-null only while a scan request still awaits its answer. Each path clears it before
     * answering, so a request is answered at most once.
     */
    String scanId;
    BluetoothGatt gatt;
    /**
     * Id of the single GATT request in flight; begin refuses a second one while this is set.
     */
    String pending;
    /**
     * Kind and characteristic UUID of the pending request, used to reject callbacks that belong to
     * another operation.
     */
    BleOperation pendingOperation;
    Runnable deadline;
    Runnable scanDeadline;
    ProgressBar scanProgress;
    /**
     * Scan request parked while the system permission dialog is open; permissions() resumes it.
     */
    String permissionId;
    ArrayAdapter<String> rows;

    BleLink(MainActivity activity) { this.activity = activity; }

    /**
     * Scan results may arrive off the main thread, so each one is handed to the UI thread before
     * it touches shared state.
     */
    final ScanCallback scanCallback = new ScanCallback() {
        @Override public void onScanResult(int type, ScanResult result) {
            activity.runOnUiThread(() -> {
                // Drops results that arrive after the scan was answered or cancelled.
                if (scanId == null) return;
                if (!permitted()) { cancelScan(); return; }
                BluetoothDevice device = result.getDevice();
                try {
                    String scanName = result.getScanRecord() == null
                            ? null : result.getScanRecord().getDeviceName();
                    String name = scanName != null ? scanName : device.getName();
                    if (name == null) name = "SOLNELIN";
                    // New devices are appended to devices and rows in the same order, keeping
                    // positions aligned.
                    if (!devices.contains(device)) {
                        devices.add(device);
                        advertisedNames.put(device, name);
                        rows.add(name);
                    } else if (!name.equals("SOLNELIN") && !name.equals(advertisedNames.get(device))) {
                        advertisedNames.put(device, name);
                        rows.clear();
                        for (BluetoothDevice listed : devices) {
                            rows.add(advertisedNames.getOrDefault(listed, "SOLNELIN"));
                        }
                    }
                } catch (SecurityException exception) { cancelScan(); }
            });
        }
        @Override public void onScanFailed(int code) {
            activity.runOnUiThread(() -> {
                // scanId is taken and cleared first, so the failure goes out once and later
                // cancelScan calls find nothing to fail.
                String id = scanId; scanId = null; stopScan();
                if (id != null) activity.failure(id, "Пошук Bluetooth недоступний. Повторіть через кілька секунд.");
            });
        }
    };

    void execute(String id, String method, JSONObject params) {
        activity.runOnUiThread(() -> {
            // Scan asks for permission itself and disconnect only tears down, so these two skip
            // the check.
            if (!method.equals("ble.scan") && !method.equals("ble.disconnect") && !permitted()) {
                activity.failure(id, "Надайте дозвіл Bluetooth у налаштуваннях телефона");
                return;
            }
            try {
                switch (method) {
                    case "ble.scan": scan(id); break;
                    case "ble.connect": connect(id); break;
                    case "ble.disconnect":
                    // Answers success at once, even when nothing was connected.
                    case "ble.retryDisconnect": close(); activity.success(id, JSONObject.NULL); break;
                    case "ble.read": read(id, params.getString("uuid")); break;
                    case "ble.write": write(id, params.getString("uuid"), Base64.decode(params.getString("data"), Base64.DEFAULT)); break;
                    default: activity.failure(id, "Операція Bluetooth не підтримується");
                }
            } catch (Exception exception) {
                // If begin already made this id pending, finish also clears the pending state and
                // its deadline. Errors thrown before begin, such as a rejected UUID or a busy
                // link, are reported directly.
                if (id.equals(pending)) finish(null, "Bluetooth: " + safe(exception));
                else activity.failure(id, "Bluetooth: " + safe(exception));
                if (exception instanceof SecurityException) close();
            }
        });
    }

    String safe(Exception exception) {
        return exception instanceof SecurityException ? "Надайте дозвіл на пристрої поблизу"
                : exception.getMessage() == null ? "Не вдалося виконати операцію" : exception.getMessage();
    }

    /**
     * Android 12 and later need both SCAN and CONNECT. Older versions need fine location for BLE
     * scanning.
     */
    boolean permitted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                : activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called with the result of the permission request. permissionId is cleared first, so a
     * repeated result cannot answer twice. On a grant, scan runs again and re-checks permissions.
     */
    void permissions(boolean granted) {
        String id = permissionId; permissionId = null;
        if (id == null) return;
        if (granted) scan(id);
        else activity.failure(id, "Дозвіл Bluetooth не надано");
    }

    void scan(String id) {
        if (!permitted()) {
            permissionId = id;
            activity.requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                    : new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 40);
            return;
        }
        BluetoothManager manager = activity.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) { activity.failure(id, "Цей телефон не підтримує Bluetooth LE"); return; }
        if (!adapter.isEnabled()) { activity.failure(id, "Увімкніть Bluetooth на телефоні й повторіть пошук"); return; }
        // Fails any scan request still open with the cancellation message before starting a new
        // one.
        cancelScan();
        scanId = id; devices.clear();
        advertisedNames.clear();
        rows = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        chooser = new AlertDialog.Builder(activity).setTitle("Шукаємо SOLNELIN поруч…")
                .setAdapter(rows, (dialog, which) -> {
                    // The progress bar is a list header, so positions include it. With one header,
                    // tapping the first device gives which = 1, which maps to index 0.
                    selected = devices.get(which - chooser.getListView().getHeaderViewsCount());
                    // The id is cleared before stopScan dismisses the dialog, so no cancel path
                    // can fail the request that is being answered with success.
                    String request = scanId; scanId = null; stopScan();
                    JSONObject value = new JSONObject();
                    try { value.put("name", advertisedNames.getOrDefault(selected, "SOLNELIN")); } catch (Exception ignored) {}
                    activity.success(request, value);
                })
                .setNegativeButton("Скасувати", (dialog, which) -> cancelScan())
                .setOnCancelListener(dialog -> cancelScan())
                .create();
        chooser.show();
        scanProgress = new ProgressBar(activity); scanProgress.setIndeterminate(true);
        // Added after show() so the list view exists. Passing false makes the spinner row
        // unselectable.
        chooser.getListView().addHeaderView(scanProgress, null, false);
        scanner = adapter.getBluetoothLeScanner();
        // Without a scanner nothing can be found, so the request fails as cancelled.
        if (scanner == null) { cancelScan(); return; }
        // Only advertisers of SERVICE are reported. Low-latency mode trades battery for faster
        // discovery.
        scanner.startScan(Collections.singletonList(new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(SERVICE)).build()), new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        // After 15 s the radio scan stops but the chooser stays open if anything was found, so the
        // user can still pick. The request fails only when the list is empty. The id check skips a
        // deadline that belongs to a scan already answered.
        scanDeadline = () -> {
            if (!id.equals(scanId)) return;
            if (scanProgress != null) scanProgress.setVisibility(android.view.View.GONE);
            if (chooser != null) chooser.setTitle("Оберіть знайдений SOLNELIN");
            if (scanner != null) { try { scanner.stopScan(scanCallback); } catch (SecurityException ignored) {} }
            if (devices.isEmpty()) {
                String request = scanId; scanId = null; stopScan();
                activity.failure(request, "SOLNELIN не знайдено. Піднесіть телефон і відкрийте режим налаштування пристрою. На Android 8–11 також увімкніть геолокацію.");
            }
        };
        handler.postDelayed(scanDeadline, 15000);
    }

    /**
     * Unlike stopScan, this also answers the open scan request with a failure.
     */
    void cancelScan() {
        String id = scanId; scanId = null; stopScan();
        if (id != null) activity.failure(id, "Вибір пристрою скасовано");
    }

    /**
     * Only tears down the timer, scanner and dialog; it never answers a request.
     */
    void stopScan() {
        if (scanDeadline != null) { handler.removeCallbacks(scanDeadline); scanDeadline = null; }
        scanProgress = null;
        if (scanner != null) { try { scanner.stopScan(scanCallback); } catch (Exception ignored) {} scanner = null; }
        if (chooser != null) { chooser.dismiss(); chooser = null; }
    }

    void begin(String id, String kind, String uuid) {
        // Thrown before any state changes; execute then reports it directly, because this id is
        // not the pending one.
        if (pending != null) throw new IllegalStateException("Попередня операція Bluetooth ще виконується");
        pending = id;
        pendingOperation = new BleOperation(kind, uuid);
        // After 25000 ms without an answer, the request fails and the link is closed. pending is
        // cleared first, so close does not fail it a second time.
        deadline = () -> {
            String request = pending; pending = null; pendingOperation = null;
            if (request != null) {
                activity.failure(request, "Пристрій не відповів через Bluetooth. Повторіть підключення.");
                close();
            }
        };
        handler.postDelayed(deadline, 25000);
    }

    /**
     * Ignores callbacks from an older BluetoothGatt object or for another operation, for example a
     * write callback that arrives while a read is pending.
     */
    void finishFrom(BluetoothGatt source, String kind, String uuid, Object value, String error) {
        activity.runOnUiThread(() -> {
            if (source != gatt || pendingOperation == null
                    || !pendingOperation.matches(kind, uuid)) return;
            finish(value, error);
        });
    }

    /**
     * Runs at once on the main thread, otherwise it is posted there. It clears the pending state
     * and the deadline before answering, and does nothing when no request is pending.
     */
    void finish(Object value, String error) {
        activity.runOnUiThread(() -> {
            String id = pending; pending = null; pendingOperation = null;
            if (deadline != null) handler.removeCallbacks(deadline);
            if (id == null) return;
            if (error == null) activity.success(id, value); else activity.failure(id, error);
        });
    }

    void connect(String id) {
        if (selected == null) { activity.failure(id, "Спочатку виберіть пристрій"); return; }
        // Closing first fails any pending request and drops the old connection, so callbacks from
        // it are ignored.
        if (gatt != null) close();
        begin(id, "connect", null);
        // Connects directly, without autoConnect, over LE transport. The result arrives through
        // the callback below.
        gatt = selected.connectGatt(activity, false, callback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) finish(null, "Не вдалося створити з’єднання Bluetooth");
    }

    final BluetoothGattCallback callback = new BluetoothGattCallback() {
        // A successful connection with a connect pending only starts service discovery; the
        // request completes in onServicesDiscovered. A disconnect or any error status fails
        // whatever is pending and closes.
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            activity.runOnUiThread(() -> {
                if (g != gatt) return;
                if (!permitted()) {
                    finish(null, "Дозвіл Bluetooth відкликано");
                    close();
                    return;
                }
                try {
                    if (status == BluetoothGatt.GATT_SUCCESS
                            && state == BluetoothProfile.STATE_CONNECTED) {
                        if (pendingOperation != null
                                && pendingOperation.matches("connect", null)
                                && !g.discoverServices()) {
                            finish(null, "Не вдалося знайти служби Bluetooth");
                        }
                    } else if (state == BluetoothProfile.STATE_DISCONNECTED
                            || status != BluetoothGatt.GATT_SUCCESS) {
                        finish(null, "З’єднання Bluetooth перервано. Повторіть підключення.");
                        close();
                    }
                } catch (SecurityException exception) {
                    finish(null, "Дозвіл Bluetooth відкликано");
                    close();
                }
            });
        }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) return;
            // Connect succeeds only when discovery succeeds and SERVICE is present.
            finishFrom(g, "connect", null, JSONObject.NULL,
                    status == BluetoothGatt.GATT_SUCCESS && g.getService(SERVICE) != null
                    ? null : "Службу SOLNELIN не знайдено");
        }
        @SuppressWarnings("deprecation")
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
            // On Android 13 and later the byte-array overload below handles reads, so this one
            // returns and cannot answer a second time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return;
            if (g != gatt) return;
            // A successful read with a null value answers with an empty string. Otherwise the
            // bytes go to the page as unwrapped Base64.
            finishFrom(g, "read", c.getUuid().toString(),
                    s == BluetoothGatt.GATT_SUCCESS && c.getValue() != null
                            ? Base64.encodeToString(c.getValue(), Base64.NO_WRAP) : "",
                    s == BluetoothGatt.GATT_SUCCESS ? null
                            : "Не вдалося прочитати дані Bluetooth");
        }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int s) {
            if (g != gatt) return;
            finishFrom(g, "read", c.getUuid().toString(),
                    s == BluetoothGatt.GATT_SUCCESS && value != null
                            ? Base64.encodeToString(value, Base64.NO_WRAP) : "",
                    s == BluetoothGatt.GATT_SUCCESS ? null
                            : "Не вдалося прочитати дані Bluetooth");
        }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
            if (g != gatt) return;
            finishFrom(g, "write", c.getUuid().toString(), JSONObject.NULL,
                    s == BluetoothGatt.GATT_SUCCESS ? null
                            : "Пристрій не підтвердив пакет Bluetooth");
        }
    };

    /**
     * UUID.fromString normalises case, so "D73C1002-…" passes as d73c1002. Anything outside 1001
     * to 1004 is rejected. All checks here throw before begin, so a rejected call never occupies
     * pending.
     */
    BluetoothGattCharacteristic characteristic(String uuidText) {
        UUID uuid = UUID.fromString(uuidText);
        if (!uuid.toString().matches("d73c100[1-4]-856c-4a55-9a87-7bf92ca74001")) {
            throw new IllegalArgumentException("Служба не дозволена");
        }
        if (gatt == null || gatt.getService(SERVICE) == null) throw new IllegalStateException("Bluetooth від’єднано");
        BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(uuid);
        if (c == null) throw new IllegalArgumentException("Оновіть прошивку пристрою: потрібної характеристики немає");
        return c;
    }

    /**
     * The characteristic is resolved before begin, so a lookup error leaves no pending request. A
     * false return means the read was never queued.
     */
    void read(String id, String uuid) {
        BluetoothGattCharacteristic c = characteristic(uuid);
        begin(id, "read", uuid);
        if (!gatt.readCharacteristic(c)) finish(null, "Не вдалося прочитати відповідь пристрою");
    }

    @SuppressWarnings("deprecation")
    void write(String id, String uuid, byte[] value) {
        BluetoothGattCharacteristic c = characteristic(uuid);
        // Only characteristics 1002 and 1004 accept writes.
        boolean allowed = uuid.startsWith("d73c1002") || uuid.startsWith("d73c1004");
        if (!allowed) throw new IllegalArgumentException("Запис не дозволений");
        // Payloads must be 1 to 20 bytes, which fits one ATT write at the default MTU of 23.
        if (value.length < 1 || value.length > 20) throw new IllegalArgumentException("Пакет Bluetooth завеликий");
        begin(id, "write", uuid);
        boolean written;
        // Android 13 and later pass the bytes directly and return a status code. Older versions
        // store the value on the characteristic and return a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            written = gatt.writeCharacteristic(c, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                    == BluetoothGatt.GATT_SUCCESS;
        } else {
            c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            c.setValue(value);
            written = gatt.writeCharacteristic(c);
        }
        if (!written) finish(null, "Не вдалося передати пакет Bluetooth");
    }

    void close() {
        cancelScan();
        // gatt is cleared before disconnecting, so late callbacks from the old object fail the g
        // != gatt checks.
        BluetoothGatt old = gatt; gatt = null;
        if (old != null) {
            try { old.disconnect(); old.close(); } catch (Exception ignored) {}
            // The page is notified only when a connection actually existed.
            activity.evaluate("window.__nativeBleDisconnected&&window.__nativeBleDisconnected()");
        }
        if (pending != null) finish(null, "Bluetooth від’єднано");
    }
}
