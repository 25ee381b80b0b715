/*
 * Every GATT callback becomes one string offered to a shared queue: a word, a colon, and then a
 * status or a size. A connection is the bare word connected. A thread that waits on the queue
 * takes the events in the order they arrived. The negotiated MTU also goes into a shared IntBox,
 * so the code that created the callback can read the size.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Turns GATT callbacks into the words that MainActivity.awaitResponse waits for, each read by its
 * start.
 */
public final class GattEventCallback extends BluetoothGattCallback {
    /**
     * An unbounded queue, so offer always succeeds and no event is dropped.
     */
    private final LinkedBlockingQueue<String> events;
    private final IntBox negotiatedMtu;

    public GattEventCallback(LinkedBlockingQueue<String> events, IntBox negotiatedMtu) {
        this.events = events;
        this.negotiatedMtu = negotiatedMtu;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Other states, such as connecting or disconnecting, offer nothing.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            events.offer("connected");
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Only this event may hold the word "disconnected": sendBle's MTU step relies on it.
            events.offer("disconnected:" + status);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // The size is stored before the event, so whoever takes the event sees it.
        if (status == BluetoothGatt.GATT_SUCCESS) negotiatedMtu.value = mtu;
        // The event goes out even when negotiation fails, so a waiter still gets an answer. After
        // a failure the box keeps its earlier value.
        events.offer("mtu:" + mtu);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Status 0 is GATT_SUCCESS and any other number is a failure code. For example, services:0
        // means discovery succeeded.
        events.offer("services:" + status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Gives written:0 for a good write, which a waiter can match by its start.
        events.offer("written:" + status);
    }
}
