/*
 * Lets nearby devices swap ticket strings over Bluetooth LE: a device either advertises a GATT
 * service whose one read-only characteristic returns its own ticket, scans for devices advertising
 * the same service UUID, or does both, depending on the mode. Each scan hit leads to a connection,
 * service discovery and one characteristic read, and every valid new code found is passed to the
 * listener. Every Bluetooth callback posts its work to the main-looper handler, so the connection
 * set, the per-address retry times, the seen codes and the closed flag are only touched on that
 * thread. The first failure stops everything and reports once, and stop can be called any number
 * of times.
 */
package app.ixnoza.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Exchanges pairing tickets with nearby devices over Bluetooth LE. */
final class ClassroomRadio {
    /**
     * MERGE advertises and scans at once on a UUID derived from the name, GATHER_HOST only
     * advertises and GATHER_SCAN only scans, and both gather modes share one fixed UUID.
     */
    enum Mode { MERGE, GATHER_HOST, GATHER_SCAN }
    /**
     * Receives either "peer" with a code read from another device, or "error" with a status
     * message.
     */
    interface Listener { void report(String status, String code); }

    /**
     * The single readable characteristic inside the service; peers accept a read only when it
     * comes from this UUID.
     */
    private static final UUID CHARACTERISTIC = UUID.fromString("EA0C13B6-5089-41FB-9542-7CD89D165591");
    private final Context context;
    private final String ticket;
    private final Mode mode;
    private final Listener listener;
    private final UUID course;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<BluetoothGatt> peers = new HashSet<>();
    /**
     * Bluetooth address mapped to the elapsedRealtime of the last connection attempt to it, used
     * to space out retries.
     */
    private final Map<String, Long> attempts = new HashMap<>();
    /**
     * Codes already reported, so a device seen again does not produce a second report.
     */
    private final Set<String> seen = new HashSet<>();
    private BluetoothLeAdvertiser advertiser;
    private BluetoothLeScanner scanner;
    private BluetoothGattServer server;
    private boolean closed;

    ClassroomRadio(Context context, String name, String ticket, Mode mode, Listener listener) {
        this.context = context; this.ticket = ticket; this.mode = mode; this.listener = listener;
        try {
            // NFC normalisation makes the same name typed in differently composed Unicode hash to
            // the same bytes on every device.
            String path = "app.ixnoza.nearby.v1/" + Normalizer.normalize(name, Normalizer.Form.NFC);
            ByteBuffer digest = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(path.getBytes(StandardCharsets.UTF_8)));
            // In MERGE mode the service UUID is the first 16 bytes of the SHA-256 digest, so two
            // devices only find each other when their names match.
            course = mode == Mode.MERGE ? new UUID(digest.getLong(), digest.getLong()) : UUID.fromString("F396C21A-2F0A-450E-A3FE-AE714065240B");
        } catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }

    /**
     * Sets up advertising and/or scanning for the mode; any RuntimeException, such as a
     * SecurityException when Bluetooth permissions are missing, turns into a single failure
     * report.
     */
    void start() {
        try {
            BluetoothManager manager = context.getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) { fail("请开启蓝牙后重新配对"); return; }
            if (mode != Mode.GATHER_SCAN) {
                advertiser = adapter.getBluetoothLeAdvertiser();
                if (advertiser == null) { fail("这台设备无法广播蓝牙"); return; }
                // Advertising is not started here: it waits for onServiceAdded, so the
                // advertisement only goes out once the service can actually be read.
                server = manager.openGattServer(context, peripheral);
                BluetoothGattService service = new BluetoothGattService(course, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic payload = new BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
                service.addCharacteristic(payload);
                if (server == null || !server.addService(service)) { fail("无法启动附近服务"); return; }
            }
            if (mode != Mode.GATHER_HOST) {
                scanner = adapter.getBluetoothLeScanner();
                if (scanner == null) { fail("这台设备无法扫描蓝牙"); return; }
                // The filter on the service UUID means only devices advertising the same course
                // UUID reach the scan callback.
                scanner.startScan(Collections.singletonList(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(course)).build()), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scan);
            }
            // Only MERGE has a time limit, of 60 seconds; stop removes every pending handler
            // message, so this timeout is cancelled once the radio closes.
            if (mode == Mode.MERGE) main.postDelayed(() -> fail("配对已超时"), 60_000);
        } catch (RuntimeException permission) { fail("请检查蓝牙权限后重试"); }
    }

    private final BluetoothGattServerCallback peripheral = new BluetoothGattServerCallback() {
        @Override public void onServiceAdded(int status, BluetoothGattService service) {
            main.post(() -> {
                if (closed) return;
                if (status != BluetoothGatt.GATT_SUCCESS) { fail("无法发布附近服务"); return; }
                // Advertises connectable with the service UUID, which is the field the scanners
                // filter on.
                try { advertiser.startAdvertising(new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setConnectable(true).build(), new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(course)).build(), advertisement); } catch (RuntimeException broadcast) { fail("无法广播配对请求"); }
            });
        }
        @Override public void onCharacteristicReadRequest(BluetoothDevice device, int id, int offset, BluetoothGattCharacteristic characteristic) {
            main.post(() -> {
                if (closed || server == null) return;
                byte[] value = ticket.getBytes(StandardCharsets.US_ASCII);
                // An offset equal to the length is allowed and returns an empty array, which ends
                // a long read done in chunks; for example, a 32-byte ticket read at offset 22
                // returns its last 10 bytes.
                boolean valid = CHARACTERISTIC.equals(characteristic.getUuid()) && offset >= 0 && offset <= value.length;
                try { server.sendResponse(device, id, valid ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_INVALID_OFFSET, offset, valid ? Arrays.copyOfRange(value, offset, value.length) : null); } catch (RuntimeException disconnected) { fail("蓝牙连接已中断"); }
            });
        }
    };

    private final AdvertiseCallback advertisement = new AdvertiseCallback() { @Override public void onStartFailure(int error) { main.post(() -> fail("无法广播配对请求")); } };

    private final ScanCallback scan = new ScanCallback() {
        @Override public void onScanResult(int type, ScanResult result) {
            main.post(() -> {
                // Hits weaker than -70 dBm are ignored, which limits pairing to nearby devices,
                // and non-negative RSSI values are treated as invalid.
                if (closed || result.getRssi() < -70 || result.getRssi() >= 0) return;
                BluetoothDevice device = result.getDevice(); long now = SystemClock.elapsedRealtime();
                // Each address is retried at most once every 3.5 s, and at most 4 connections are
                // open at a time; the -10,000 default lets the first attempt through, since now
                // minus -10,000 is always at least 3,500.
                if (now - attempts.getOrDefault(device.getAddress(), -10_000L) < 3_500 || peers.size() >= 4) return;
                attempts.put(device.getAddress(), now);
                // Every connection is closed after 6 s whatever stage it has reached, so a peer
                // that stalls cannot hold one of the four slots.
                try { BluetoothGatt gatt = device.connectGatt(context, false, central, BluetoothDevice.TRANSPORT_LE); if (gatt != null) { peers.add(gatt); main.postDelayed(() -> release(gatt), 6_000); } } catch (RuntimeException connectionFailed) { fail("蓝牙连接未能建立"); }
            });
        }
        @Override public void onScanFailed(int error) { main.post(() -> fail("蓝牙扫描未能启动")); }
    };

    private final BluetoothGattCallback central = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
            main.post(() -> {
                // Callbacks for a connection that was already released are ignored.
                if (!peers.contains(gatt)) return;
                // Discovery only begins once a successful connection is reported; any failure
                // releases the slot.
                if (status != BluetoothGatt.GATT_SUCCESS || state != BluetoothProfile.STATE_CONNECTED || !gatt.discoverServices()) release(gatt);
            });
        }
        @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            main.post(() -> {
                if (!peers.contains(gatt)) return;
                BluetoothGattService service = gatt.getService(course); BluetoothGattCharacteristic payload = service == null ? null : service.getCharacteristic(CHARACTERISTIC);
                // The read result comes back through onCharacteristicRead, where the connection is
                // closed.
                if (status != BluetoothGatt.GATT_SUCCESS || payload == null || !gatt.readCharacteristic(payload)) release(gatt);
            });
        }
        // Older platforms call this overload, which takes the bytes from the characteristic; newer
        // ones pass them directly, and both lead to read.
        @SuppressWarnings("deprecation")
        @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic payload, int status) { read(gatt, payload, payload.getValue(), status); }
        @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic payload, byte[] value, int status) { read(gatt, payload, value, status); }
        private void read(BluetoothGatt gatt, BluetoothGattCharacteristic payload, byte[] value, int status) {
            // The bytes are turned into a string on the callback thread, so the posted task uses
            // the value captured at this moment.
            String code = value == null ? "" : new String(value, StandardCharsets.US_ASCII);
            main.post(() -> {
                if (!peers.contains(gatt)) return;
                release(gatt);
                // A code is reported only if it is exactly 32 lowercase hex characters, differs
                // from this device's own ticket, and has not been seen before, because seen.add
                // returns false for duplicates.
                if (status == BluetoothGatt.GATT_SUCCESS && CHARACTERISTIC.equals(payload.getUuid()) && code.matches("[0-9a-f]{32}") && !code.equals(ticket) && seen.add(code)) listener.report("peer", code);
            });
        }
    };

    /**
     * Close runs only when the connection was still tracked, so a timed release and a
     * callback-driven release of the same connection close it once.
     */
    private void release(BluetoothGatt gatt) { if (peers.remove(gatt)) try { gatt.close(); } catch (RuntimeException ignored) { } }
    /**
     * stop runs before the report, so the listener sees an already closed radio, and any later
     * failure is ignored.
     */
    private void fail(String status) { if (!closed) { stop(); listener.report("error", status); } }
    void stop() {
        // closed is set first, so callbacks already queued return early, and then all pending
        // timeouts and release timers are dropped.
        if (closed) return; closed = true; main.removeCallbacksAndMessages(null);
        try { if (scanner != null) scanner.stopScan(scan); } catch (RuntimeException ignored) { }
        try { if (advertiser != null) advertiser.stopAdvertising(advertisement); } catch (RuntimeException ignored) { }
        // Iterates over a copy because release removes entries from peers.
        for (BluetoothGatt gatt : new HashSet<>(peers)) release(gatt);
        try { if (server != null) server.close(); } catch (RuntimeException ignored) { }
    }
}
