// Stand-in for the car box (the Bluetooth LE key module in the car), built on Robolectric's Bluetooth shadows:
// a scan finds it, it takes a GATT connection, offers its serial (TX/RX) and OAD services, answers the text
// commands written to TX with notifications on RX, and takes a firmware image over TI OAD.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * In a Robolectric test (Bluetooth on): {@code CarBox box = new CarBox("A1:B2:C3:D4:E5:F6", "TuGG").install();}
 * then run the main looper; the box answers there, as the radio would, after the app's call returns.
 */
public class CarBox {
    public static final UUID SERIAL = UUID.fromString("713d0000-503e-4c75-ba94-3148f18d941e");
    public static final UUID RX = UUID.fromString("713d0002-503e-4c75-ba94-3148f18d941e");
    public static final UUID TX = UUID.fromString("713d0003-503e-4c75-ba94-3148f18d941e");
    public static final UUID OAD = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID OAD_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID OAD_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    public static final UUID OAD_STATUS = UUID.fromString("f000ffc4-0451-4000-b000-000000000000");
    private static final UUID CC = UUID.fromString("f000ccc0-0451-4000-b000-000000000000");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int BLOCK = 16;

    private final String mac;
    private final String name;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<String> received = new ArrayList<>();
    private BluetoothDevice device;
    private boolean ble5 = true;
    private boolean network = true;
    private boolean moto = false;
    private String password = "131670";
    private String version = "vE2.1";
    private String nextVersion = "vE2.2";
    private int battery = 32;
    private int rssi = -60;
    private String freeOp = "free1";
    private boolean wash = false;
    private String mlock = "mlock0";
    private boolean imageA = false;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean authed;
    private byte[] image;
    private int blocks;

    public CarBox(String mac, String name) {
        this.mac = mac;
        this.name = name;
    }

    /** false: a BLE4 box (no OAD service until "goimagea" restarts it in image A); true (default): BLE5. */
    public CarBox ble5(boolean ble5) {
        this.ble5 = ble5;
        return this;
    }

    /** The box's PIN (default 131670, the app's default). */
    public synchronized CarBox password(String password) {
        this.password = password;
        return this;
    }

    /** The getversion answer now and after a firmware image (defaults "vE2.1", "vE2.2"). */
    public synchronized CarBox version(String now, String afterUpgrade) {
        this.version = now;
        this.nextVersion = afterUpgrade;
        return this;
    }

    /** The PIN answer: NetVersion=1 (network box, default) or NetVersion=0. */
    public CarBox network(boolean network) {
        this.network = network;
        return this;
    }

    /** The getmoto answer: motoyes or nomoto (default). */
    public CarBox moto(boolean moto) {
        this.moto = moto;
        return this;
    }

    /** Battery voltage for get_v (default 32, answered "32V"). */
    public synchronized CarBox battery(int volts) {
        this.battery = volts;
        return this;
    }

    /** Signal strength the phone reads (default -60). */
    public synchronized CarBox rssi(int rssi) {
        this.rssi = rssi;
        if (gatt != null) shadowOf(gatt).setRssi(rssi);
        return this;
    }

    /** Switches the box on in range: scans (running and later ones) find it, connections reach it. */
    public CarBox install() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        ScanResult result = new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams p : scanner.getActiveScans()) {
            if (p.scanCallback() != null) p.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return this;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The commands written to TX, as text, oldest first. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public synchronized String getPassword() {
        return password;
    }

    public synchronized String getVersion() {
        return version;
    }

    /** True while the box waits in image A (BLE4 OAD mode) for a firmware image. */
    public synchronized boolean isImageA() {
        return imageA;
    }

    /** The last firmware image received (whole or in part), null if none. */
    public synchronized byte[] image() {
        return image == null ? null : image.clone();
    }

    public synchronized boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The link drops (the box stays in range and takes the next connection). */
    public synchronized void disconnect() {
        drop(gatt);
    }

    /** The box sends text on its own (e.g. a battery reading "28V"). */
    public synchronized void push(String text) {
        notify(gatt, SERIAL, RX, text.getBytes(StandardCharsets.US_ASCII));
    }

    private synchronized void onConnect(final BluetoothGatt g) {
        ShadowBluetoothGatt sg = shadowOf(g);
        final BluetoothGattCallback callback = sg.getGattCallback();
        sg.setGattCallback(new Relay(callback));
        sg.setRssi(rssi);
        for (BluetoothGattService s : services()) {
            sg.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) sg.allowCharacteristicNotification(c);
        }
        main.post(() -> {
            synchronized (CarBox.this) {
                if (sg.isClosed()) return;
                gatt = g;
                app = callback;
                authed = false;
            }
            sg.notifyConnection(mac);
        });
    }

    private List<BluetoothGattService> services() {
        List<BluetoothGattService> list = new ArrayList<>();
        if (imageA) {
            list.add(new BluetoothGattService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            list.add(new BluetoothGattService(UUID.fromString("00001801-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            list.add(service(OAD, OAD_IDENTIFY, OAD_BLOCK));
            list.add(service(CC, UUID.fromString("f000ccc1-0451-4000-b000-000000000000"),
                    UUID.fromString("f000ccc2-0451-4000-b000-000000000000"), UUID.fromString("f000ccc3-0451-4000-b000-000000000000")));
        } else {
            list.add(service(SERIAL, RX, TX));
            if (ble5) list.add(service(OAD, OAD_IDENTIFY, OAD_BLOCK, OAD_STATUS));
        }
        return list;
    }

    private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID u : characteristics) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(c);
        }
        return s;
    }

    /** Sends a notification, if the phone switched it on, after the current call returns. */
    private void notify(final BluetoothGatt g, final UUID service, final UUID characteristic, final byte[] value) {
        main.post(() -> {
            BluetoothGattCallback callback;
            synchronized (CarBox.this) {
                if (g == null || g != gatt || !shadowOf(g).isConnected()) return;
                callback = app;
            }
            BluetoothGattService s = g.getService(service);
            BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(characteristic);
            BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(CCCD);
            if (d == null || !Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
            c.setValue(value);
            callback.onCharacteristicChanged(g, c, value);
        });
    }

    private void reply(BluetoothGatt g, String... texts) {
        for (String t : texts) notify(g, SERIAL, RX, t.getBytes(StandardCharsets.US_ASCII));
    }

    /** Restarts or leaves range: the link drops after the current call returns. */
    private void drop(final BluetoothGatt g) {
        main.post(() -> {
            if (g != null && shadowOf(g).isConnected()) shadowOf(g).notifyDisconnection(mac);
        });
    }

    private synchronized void onWrite(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
        if (g != gatt || value == null) return;
        if (TX.equals(c.getUuid())) {
            command(g, new String(value, StandardCharsets.US_ASCII));
        } else if (OAD_IDENTIFY.equals(c.getUuid())) {
            // BLE5 request: 16 bytes, length (in 4-byte words) at 6; BLE4 header: 12 bytes, length at 2
            int at = value.length >= 16 ? 6 : 2;
            int words = (value[at] & 0xff) | (value[at + 1] & 0xff) << 8;
            blocks = words * 4 / BLOCK;
            image = new byte[blocks * BLOCK];
            if (!imageA) notify(g, OAD, OAD_BLOCK, new byte[]{0, 0});
        } else if (OAD_BLOCK.equals(c.getUuid()) && image != null && value.length >= 2) {
            int index = (value[0] & 0xff) | (value[1] & 0xff) << 8;
            if (index >= blocks) return;
            System.arraycopy(value, 2, image, index * BLOCK, Math.min(BLOCK, value.length - 2));
            if (index + 1 < blocks) {
                if (!imageA) notify(g, OAD, OAD_BLOCK, new byte[]{(byte) (index + 1), (byte) ((index + 1) >> 8)});
                return;
            }
            if (!imageA) notify(g, OAD, OAD_STATUS, new byte[]{0});
            imageA = false;
            version = nextVersion;
            drop(g);
        }
    }

    private void command(BluetoothGatt g, String cmd) {
        received.add(cmd);
        if (cmd.startsWith("Password")) {
            authed = cmd.substring(8).equals(password);
            if (authed) reply(g, network ? "NetVersion=1" : "NetVersion=0");
            else drop(g);
            return;
        }
        if (!authed) return;
        if (cmd.startsWith("Button") || cmd.equals("winup") || cmd.equals("windown")) {
            reply(g, cmd + " OK");
        } else if (cmd.startsWith("pass")) {
            password = cmd.substring(4);
            reply(g, "SET PASS OK");
        } else if (cmd.startsWith("useautokey")) {
            reply(g, "SET AUTO KEY OK");
        } else if (cmd.startsWith("bondnum:")) {
            reply(g, "SET BOND NUM OK");
        } else if (cmd.startsWith("setdistance")) {
            reply(g, "SETDISTANCE OK");
        } else {
            switch (cmd) {
                case "getversion": reply(g, version); break;
                case "get_v": reply(g, battery + "V"); break;
                case "getmoto": reply(g, moto ? "motoyes" : "nomoto"); break;
                case "MAC": reply(g, mac.replace(":", "") + "MAC"); break;
                case "getsetstate": reply(g, freeOp, wash ? "washon" : "washoff", mlock); break;
                case "freeop": reply(g, freeOp = "free1"); break;
                case "fixop": reply(g, freeOp = "free0"); break;
                case "wash": wash = !wash; reply(g, wash ? "washon" : "washoff"); break;
                case "mustlock": reply(g, mlock = "mlock1"); break;
                case "nomustlock": reply(g, mlock = "mlock0"); break;
                case "autoclosewin": reply(g, "auto win ok"); break;
                case "noautoclosewin": reply(g, "no auto win ok"); break;
                case "reset":
                    freeOp = "free1";
                    wash = false;
                    mlock = "mlock0";
                    reply(g, "RESET OK");
                    break;
                case "goimagea":
                    // restarts in image A, waiting for a firmware image
                    imageA = true;
                    drop(g);
                    break;
                default:
                    break;
            }
        }
    }

    /** Hands the phone's GATT events on to the app, seeing every write first. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onWrite(g, c, c.getValue() == null ? null : c.getValue().clone());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }
}
