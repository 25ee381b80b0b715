/*
 * Connects a front end to Android services: a runtime Bluetooth-connect permission request, a
 * phone-contact picker, and two ways of sending bytes to a Bluetooth printer. The permission and
 * picker methods store a ReplyCallback in a field and start a system request. The matching
 * onRequestPermissionsResult or onActivityResult later answers that callback and clears it, and a
 * newer request replaces any callback still stored. connectClassic tries three socket openers in
 * order and appends each outcome to a caller-supplied trace. sendBle drives a GATT session step by
 * step, blocking through awaitResponse on a queue of event strings filled by GattEventCallback,
 * and picks its target with findWritableCharacteristic.
 */
package com.jalmelin.jalmelin;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import unnamed.BluetoothSocketOpener;
import unnamed.CollectionAdditions;
import unnamed.CollectionSizes;
import unnamed.GattEventCallback;
import unnamed.HostActivity;
import unnamed.IntBox;
import unnamed.ListBuilders;
import unnamed.MapBuilders;
import unnamed.NumberRanges;
import unnamed.Producer;
import unnamed.RangeChecks;
import unnamed.ReplyCallback;
import unnamed.StringMatching;
import unnamed.ValuePair;

public final class MainActivity extends HostActivity {

    /**
     * Request codes let the two result overrides ignore results that belong to other requests.
     */
    private static final int REQ_PERMISSION = 4201;
    private static final int REQ_CONTACT_PICK = 4202;
    /**
     * Filled once by the static initializer and read by findWritableCharacteristic in list order;
     * raw-typed, so each entry is cast back to a ValuePair of UUIDs.
     */
    public static final ArrayList knownServicePairs;
    public static final UUID SPP_UUID;
    // Service/characteristic pairs of common printer write channels, tried in order.
    static {
        Iterable seeded = ListBuilders.listOf(new ValuePair[]{
                new ValuePair("000018f0-0000-1000-8000-00805f9b34fb", "00002af1-0000-1000-8000-00805f9b34fb"),
                new ValuePair("e7810a71-73ae-499d-8c15-faa9aef0c3f2", "bef8d6c9-9c21-4c9e-b632-bd58c1009f9f"),
                new ValuePair("49535343-fe7d-4ae5-8fa9-9fafd205e455", "49535343-8841-43f4-a8d4-ecbe34729bb3"),
                new ValuePair("0000ff00-0000-1000-8000-00805f9b34fb", "0000ff02-0000-1000-8000-00805f9b34fb"),
                new ValuePair("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff2-0000-1000-8000-00805f9b34fb"),
                new ValuePair("0000ae30-0000-1000-8000-00805f9b34fb", "0000ae01-0000-1000-8000-00805f9b34fb")
        });
        ArrayList result = new ArrayList(CollectionSizes.sizeOrDefault(seeded));
        for (Object element : seeded) {
            ValuePair pair = (ValuePair) element;
            // UUID.fromString throws IllegalArgumentException on malformed text, which here would
            // fail class initialisation.
            UUID service = UUID.fromString((String) pair.first);
            UUID characteristic = UUID.fromString((String) pair.second);
            result.add(new ValuePair(service, characteristic));
        }
        knownServicePairs = result;
        SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Null means no permission request is waiting, and onRequestPermissionsResult then drops the
     * result.
     */
    public ReplyCallback permissionCallback;
    /**
     * Null means no pick is waiting, and onActivityResult then drops the result.
     */
    public ReplyCallback contactCallback;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Asked by the front end; onRequestPermissionsResult answers the callback.
    public final void requestBluetoothPermission(ReplyCallback callback) {
        permissionCallback = callback;
        requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQ_PERMISSION);
    }

    // Opens the phone-number picker; onActivityResult answers the callback.
    public final void pickContact(ReplyCallback callback) {
        contactCallback = callback;
        Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(pick, REQ_CONTACT_PICK);
    }

    // Tries each socket kind in turn and returns the first one that connects.
    public static BluetoothSocket connectClassic(BluetoothDevice device, StringBuilder trace) {
        try {
            // The first candidate whose connect succeeds wins, so later kinds are tried only after
            // earlier ones fail.
            ValuePair[] candidates = new ValuePair[3];
            candidates[0] = new ValuePair("secure", new BluetoothSocketOpener(device, 0));
            candidates[1] = new ValuePair("insecure", new BluetoothSocketOpener(device, 1));
            candidates[2] = new ValuePair("channel 1", new BluetoothSocketOpener(device, 2));
            Throwable lastError = null;
            for (ValuePair candidate : candidates) {
                String name = (String) candidate.first;
                Producer open = (Producer) candidate.second;
                try {
                    // If producing the socket throws, control goes straight to the outer catch,
                    // with no socket to close.
                    BluetoothSocket socket = (BluetoothSocket) open.produce();
                    try {
                        socket.connect();
                        trace.append("; " + name + ": connected");
                        return socket;
                    } catch (Exception error) {
                        // A close error is swallowed so that the connect error is the one recorded
                        // and rethrown.
                        try { socket.close(); } catch (Exception ignored) {}
                        throw error;
                    }
                } catch (Exception error) {
                    lastError = error;
                    trace.append("; " + name + ": " + error.getMessage());
                    // The pause also follows the last failure, so three failures add 1.2 s before
                    // the error is thrown.
                    Thread.sleep(400L);
                }
            }
            // The caller sees the last attempt's error with its original type.
            throw lastError == null ? new IOException("Could not reach the printer") : lastError;
        } catch (Throwable thrown) {
            // Checked exceptions, such as IOException or an InterruptedException from sleep, leave
            // unwrapped through sneakyThrow even though the signature declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Below API level S, BLUETOOTH_CONNECT is not a runtime permission, so the check counts as
     * granted.
     */
    public final boolean hasBluetoothConnectPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Blocks the calling thread through each phase's limit: 12 s to connect, 4 s for the MTU, 10 s
     * for discovery and 8 s per chunk write. Any IOException or interruption still reaches the
     * finally block, which disconnects and closes the connection.
     */
    public final void sendBle(BluetoothDevice device, byte[] data, StringBuilder trace) throws IOException,
            InterruptedException {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Starts at the default ATT MTU; the callback updates it once negotiated.
        IntBox negotiatedMtu = new IntBox();
        negotiatedMtu.value = 23;
        GattEventCallback gatt = new GattEventCallback(events, negotiatedMtu);
        trace.append("; le");
        BluetoothGatt connection = device.connectGatt(this, false, gatt, BluetoothDevice.TRANSPORT_LE);
        if (connection == null) throw new IOException("Bluetooth LE: could not start");
        try {
            awaitResponse(events, "connected", 12);
            // If requestMtu returns false, the MTU wait is skipped and negotiatedMtu stays at 23.
            if (connection.requestMtu(185)) {
                try {
                    awaitResponse(events, "mtu", 4);
                } catch (IOException mtuSilence) {
                    // A missing MTU answer is tolerated; a lost link is not.
                    if (mtuSilence.getMessage() != null && StringMatching.contains(mtuSilence.getMessage(), "disconnected")) {
                        throw mtuSilence;
                    }
                }
            }
            if (!connection.discoverServices()) throw new IOException("Bluetooth LE: could not read the printer's services");
            awaitResponse(events, "services", 10);
            final BluetoothGattCharacteristic target = findWritableCharacteristic(connection);
            if (target == null) throw new IOException("Bluetooth LE: nowhere to send print data");
            // Only PROPERTY_WRITE counts as answering; a characteristic that offers only
            // write-without-response gets WRITE_TYPE_NO_RESPONSE.
            final boolean answers = (target.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
            target.setWriteType(answers
                    ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            // Three bytes of each ATT write go to the header, then the size is clamped to 20..180:
            // an MTU of 23 gives 20, 100 gives 97, and 185 gives 182, clamped to 180.
            final int chunkSize = NumberRanges.coerceIn(negotiatedMtu.value - 3, 20, 180);
            trace.append(" ").append(target.getUuid())
                 .append(" mtu=").append(negotiatedMtu.value)
                 .append(" answers=").append(answers);
            // Sends the data in chunks, waiting for each write to be confirmed.
            for (int offset = 0; offset < data.length; ) {
                // With 450 bytes and a chunk size of 180, the loop sends 0-180, 180-360 and
                // 360-450; only the last chunk is shorter.
                int end = offset + Math.min(chunkSize, data.length - offset);
                RangeChecks.checkRangeEnd(end, data.length);
                byte[] chunk = Arrays.copyOfRange(data, offset, end);
                target.setValue(chunk);
                if (!connection.writeCharacteristic(target)) throw new IOException("Bluetooth LE: the printer refused the data");
                String ack = awaitResponse(events, "written", 8);
                // Every written event must end in ":0"; any other ending aborts the send and puts
                // the event text in the message.
                if (!ack.endsWith(":0")) throw new IOException("Bluetooth LE: " + ack);
                if (!answers) {
                    // Without write responses, this 30 ms pause is the only pacing between chunks
                    // beyond the written event.
                    Thread.sleep(30);
                }
                offset = end;
            }
            // Delays the disconnect in finally by 800 ms after the last confirmed write.
            Thread.sleep(800);
            trace.append(" sent");
        } finally {
            connection.disconnect();
            connection.close();
        }
    }

    // Known printer channels first, then any writable characteristic outside the
    // standard 0000 18xx services.
    public static BluetoothGattCharacteristic findWritableCharacteristic(BluetoothGatt connection) {
        for (Object entry : knownServicePairs) {
            ValuePair pair = (ValuePair) entry;
            UUID serviceId = (UUID) pair.first;
            UUID characteristicId = (UUID) pair.second;
            BluetoothGattService service = connection.getService(serviceId);
            BluetoothGattCharacteristic characteristic = service == null
                                 ? null
                                 : service.getCharacteristic(characteristicId);
            // A known pair counts only if its service and characteristic both exist and the
            // characteristic allows either kind of write; otherwise the next pair is tried.
            if (characteristic != null && (characteristic.getProperties() & (
                        BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                return characteristic;
            }
        }
        // Fallback: services whose UUID text starts with 000018 are skipped, and the first
        // characteristic with either write property, in service then characteristic order, is
        // returned. Null when nothing qualifies.
        List<BluetoothGattService> services = connection.getServices();
        List<BluetoothGattService> vendorServices = new ArrayList<>();
        for (BluetoothGattService service : services) {
            String uuidText = service.getUuid().toString();
            if (!StringMatching.startsWith(uuidText, "000018", false)) {
                vendorServices.add(service);
            }
        }
        List<BluetoothGattCharacteristic> vendorCharacteristics = new ArrayList<>();
        for (BluetoothGattService service : vendorServices) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            CollectionAdditions.appendAll(characteristics, vendorCharacteristics);
        }
        for (BluetoothGattCharacteristic characteristic : vendorCharacteristics) {
            if ((characteristic.getProperties() & (
                    BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                return characteristic;
            }
        }
        return null;
    }

    public static final String awaitResponse(LinkedBlockingQueue<String> events, String expected, long seconds) throws IOException, InterruptedException {
        // The deadline is fixed on entry, so events matching neither prefix are dropped without
        // extending it. With 10 s, a stray event at 3 s leaves 7 s for the expected one. Once the
        // remaining time is zero or less, poll stops waiting and an empty queue gives the timeout
        // error.
        long until = System.currentTimeMillis() + seconds * 1000;
        while (true) {
            long remaining = until - System.currentTimeMillis();
            String event = events.poll(remaining, TimeUnit.MILLISECONDS);
            if (event == null) {
                throw new IOException("Bluetooth LE: no answer (" + expected + ")");
            }
            if (StringMatching.startsWith(event, expected, false)) {
                return event;
            }
            // A disconnect while waiting for another event ends the wait at once. sendBle's MTU
            // step looks for this text to tell a lost link from silence.
            if (StringMatching.startsWith(event, "disconnected", false)) {
                throw new IOException("Bluetooth LE: " + event);
            }
        }
    }

    // Replies with the picked contact's name and number, or null when nothing was picked.
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_CONTACT_PICK || contactCallback == null) return;
        // Clearing the field before replying means a later result with the same code finds null
        // and is ignored.
        final ReplyCallback callback = contactCallback;
        contactCallback = null;
        final Uri uri = data != null ? data.getData() : null;
        // A cancelled pick or missing URI answers success(null), not an error.
        if (resultCode != RESULT_OK || uri == null) {
            callback.success(null);
            return;
        }
        String[] columns = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        try {
            try (Cursor cursor = getContentResolver().query(uri, columns, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // Columns are read by position as listed in columns, 0 for the name and 1 for
                    // the number; a null value becomes an empty string.
                    String name = cursor.getString(0) != null ? cursor.getString(0) : "";
                    String phone = cursor.getString(1) != null ? cursor.getString(1) : "";
                    callback.success(MapBuilders.mapOf(new ValuePair("name", name), new ValuePair("phone", phone)));
                    return;
                }
            }
            // Reached when the query returns a null or empty cursor.
            callback.success(null);
        } catch (Exception error) {
            String message = error.getMessage();
            if (message == null) {
                message = "Could not read that contact";
            }
            // Any query failure answers with code CONTACT_FAILED, using a fixed message when the
            // exception has none.
            callback.error("CONTACT_FAILED", message, null);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        if (requestCode != REQ_PERMISSION || permissionCallback == null) return;
        // Only the first grant is checked, matching the single permission requested; an empty
        // array, as when the request is interrupted, counts as denied.
        boolean granted = grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
        permissionCallback.success(granted);
        permissionCallback = null;
    }

    // Lets checked exceptions pass through without a throws clause.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the caller's inferred T be unchecked while the original
        // throwable, checked or not, is thrown unchanged. The RuntimeException return type exists
        // only so that callers can write throw before the call.
        throw (T) thrown;
    }
}
