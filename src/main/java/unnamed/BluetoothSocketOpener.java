/*
 * Defers making one RFCOMM socket behind the Producer interface, so a caller can hold several
 * openers and call produce on each in turn. The socket returned is not yet connected. Every kind
 * other than 0 and 1 takes the reflective channel-1 path.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

import com.jalmelin.jalmelin.MainActivity;

import java.lang.reflect.InvocationTargetException;

/**
 * Makes a new, unconnected RFCOMM socket of one kind: 0 secure and 1 insecure to the Serial Port
 * Profile, 2 on channel 1.
 */
public final class BluetoothSocketOpener implements Producer {
    private final BluetoothDevice device;
    private final int kind;

    public BluetoothSocketOpener(BluetoothDevice device, int kind) {
        this.device = device;
        this.kind = kind;
    }

    @Override
    public Object produce() throws Exception {
        if (kind == 0) return device.createRfcommSocketToServiceRecord(MainActivity.SPP_UUID);
        if (kind == 1) return device.createInsecureRfcommSocketToServiceRecord(MainActivity.SPP_UUID);
        // createRfcommSocket(int) is hidden from the SDK, so it is reached by reflection.
        try {
            // invoke wraps whatever the hidden method throws in InvocationTargetException. A
            // failed lookup, such as NoSuchMethodException, propagates unchanged.
            return device.getClass().getMethod("createRfcommSocket", int.class).invoke(device, 1);
        } catch (InvocationTargetException error) {
            // The cause is passed on so that the caller's trace names the real failure.
            Throwable cause = error.getCause();
            // A cause that is not an Exception, such as an Error, is not thrown here; the wrapper
            // is thrown in its place.
            throw cause instanceof Exception ? (Exception) cause : error;
        }
    }
}
