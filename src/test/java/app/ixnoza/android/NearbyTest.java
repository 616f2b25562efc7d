/*
 * Tests MainActivity's Bluetooth LE pairing and gathering sessions, with the test playing the air.
 * A session started through the bridge publishes a GATT service whose TICKET characteristic holds
 * this device's ticket, and advertises that service. Scanning finds peers; when connected, the app
 * reads each peer's ticket and reports it to the page as a script on window.udoPair or
 * window.udoGather. launch builds the activity with the adapter on. peer feeds a scan result to
 * every registered callback and, if the app opened a connection, completes it with a readable
 * ticket. Missing permissions, Bluetooth off and a timeout each end the session with an error
 * script.
 */
package app.ixnoza.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.os.ParcelUuid;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** The run plays the air: a peer's advertisement, its connection, and its ticket. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
  /**
   * Tickets are 32 hex characters; MINE is this device's, PEER the other side's.
   */
  private static final String MINE = "0123456789abcdef0123456789abcdef", PEER = "fedcba9876543210fedcba9876543210";
  /**
   * Both sides expose and read their ticket under this characteristic UUID.
   */
  private static final UUID TICKET = UUID.fromString("EA0C13B6-5089-41FB-9542-7CD89D165591");
  /**
   * The three runtime permissions a session needs; tests grant or deny all three together.
   */
  private static final String[] NEARBY = {"android.permission.BLUETOOTH_SCAN",
      "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE"};
  private MainActivity activity;
  private BluetoothAdapter adapter;

  @Before public void launch() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
  }

  private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** The GATT server that the session opened, as the Bluetooth stack holds it. */
  private BluetoothGattServer server() {
    // Reaches through the activity's radio field to its server field; the result is null when no
    // GATT server was opened.
    return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "radio"), "server");
  }

  private BluetoothGattService published() {
    BluetoothGattServer server = server();
    BluetoothGattService service = server.getServices().get(0);
    // The shadow does not confirm the added service on its own, so the test reports success
    // itself. Advertising is checked only after this confirmation.
    shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
    idle();
    return service;
  }

  /** A peer under the service comes into range with this ticket and answers the read. */
  private void peer(String address, UUID service, String ticket, int rssi) {
    BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
    for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
      scan.onScanResult(0, new ScanResult(device, null, rssi, 0));
    idle();
    // A device the app chose not to connect to has nothing more to answer.
    if (shadowOf(device).getBluetoothGatts().isEmpty()) return;
    BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
    BluetoothGattService theirs = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic payload = new BluetoothGattCharacteristic(TICKET,
        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    payload.setValue(ticket.getBytes(StandardCharsets.US_ASCII));
    theirs.addCharacteristic(payload);
    shadowOf(gatt).addDiscoverableService(theirs);
    // Reporting the connection lets the app discover the service and read the ticket; idle runs
    // the callbacks it posts.
    shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    idle();
  }

  @Test public void pairingExchangesTicketsWithANearbyPeer() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(NEARBY);
    Page.call(activity, "startNearby", "高等数学 1 班", MINE);
    BluetoothGattService service = published();
    UUID course = service.getUuid();
    // The advertised UUID is the one the published service carries.
    assertEquals(new ParcelUuid(course), shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids().get(0));

    peer("00:11:22:33:44:55", course, PEER, -50);
    String found = "window.udoPair?.radio(\"" + MINE + "\",\"peer\",\"" + PEER + "\")";
    assertEquals(found, Page.lastScript(activity));
    // Its own ticket, a weak signal and a repeat are not reported again.
    peer("00:11:22:33:44:66", course, MINE, -50);
    peer("00:11:22:33:44:77", course, "0000000000000000000000000000000a", -90);
    peer("00:11:22:33:44:88", course, PEER, -50);
    assertEquals(found, Page.lastScript(activity));

    BluetoothDevice asking = ShadowBluetoothDevice.newInstance("00:11:22:33:44:99");
    // A remote read of the TICKET characteristic is answered with this device's ticket as ASCII
    // bytes.
    shadowOf(server()).getGattServerCallback().onCharacteristicReadRequest(asking, 1, 0, service.getCharacteristic(TICKET));
    idle();
    assertArrayEquals(MINE.getBytes(StandardCharsets.US_ASCII), shadowOf(server()).getResponses().get(0));

    BluetoothGattServer server = server();
    // Ending the session closes the GATT server and removes every scan callback.
    Page.call(activity, "endNearby");
    assertTrue(shadowOf(server).isClosed());
    assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
  }

  @Test public void gatheringHostOnlyAdvertisesAndScannerOnlyScans() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(NEARBY);
    UUID gather = UUID.fromString("F396C21A-2F0A-450E-A3FE-AE714065240B");
    // As host, the gathering session publishes under the fixed gather UUID and does not scan.
    Page.call(activity, "startGathering", MINE, true);
    assertEquals(gather, published().getUuid());
    assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

    // As scanner, it opens no GATT server and reports peers to udoGather.
    Page.call(activity, "startGathering", MINE, false);
    assertNull(server());
    peer("00:11:22:33:44:55", gather, PEER, -40);
    assertEquals("window.udoGather?.radio(\"" + MINE + "\",\"peer\",\"" + PEER + "\")", Page.lastScript(activity));
  }

  @Test public void missingGrantBluetoothOffAndTimeoutEndTheSession() throws Exception {
    Page.call(activity, "startNearby", "高等数学", MINE);
    // Request code 5 with all three permissions denied ends the session with a permission error.
    activity.onRequestPermissionsResult(5, NEARBY, new int[] {-1, -1, -1});
    assertEquals("window.udoPair?.radio(\"" + MINE + "\",\"error\",\"请在系统设置中允许附近设备或蓝牙扫描权限\")", Page.lastScript(activity));

    shadowOf(activity.getApplication()).grantPermissions(NEARBY);
    shadowOf(adapter).setEnabled(false);
    Page.call(activity, "startNearby", "高等数学", MINE);
    assertTrue(Page.lastScript(activity).endsWith("\"error\",\"请开启蓝牙后重新配对\")"));

    shadowOf(adapter).setEnabled(true);
    Page.call(activity, "startNearby", "高等数学", MINE);
    // After 60 seconds without a peer, the session times out and stops scanning.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    assertTrue(Page.lastScript(activity).endsWith("\"error\",\"配对已超时\")"));
    assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
  }
}
