/*
 * Exercises MainActivity's printing paths against Robolectric's Bluetooth shadows. One test covers
 * a classic RFCOMM connection. For Bluetooth LE, a background thread runs sendBle while the test
 * thread plays the printer: it waits for the GATT connection, adds one service and reports the
 * link up. Characteristics are built as anonymous subclasses that copy every value written to them
 * into a shared list, so the test can rebuild the bytes received and check the chunk sizes.
 * Further tests pin down findWritableCharacteristic's search order and how awaitResponse handles
 * an event queue.
 */
package com.jalmelin.jalmelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

// Robolectric's Bluetooth shadows play the printer.
@RunWith(RobolectricTestRunner.class)
public final class PrintingTest {
    /**
     * Any well-formed address works; the shadow adapter makes a device for it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    /**
     * A single thread, because sendBle blocks there while the test thread answers its GATT steps.
     * shutdownNow after each test interrupts a send that is still waiting.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    // Every chunk that sendBle puts into a characteristic, as the printer receives it.
    private final List<byte[]> chunks = new ArrayList<>();

    @After
    public void stopSender() {
        sender.shutdownNow();
    }

    @Test
    public void classicPrintReachesThePrinter() throws Exception {
        StringBuilder trace = new StringBuilder();
        // trace gets one entry per attempt. The expected text shows the first, secure, attempt
        // connecting, so no other kind is tried.
        BluetoothSocket socket = MainActivity.connectClassic(device, trace);
        assertTrue(socket.isConnected());
        assertEquals("; secure: connected", trace.toString());
        socket.getOutputStream().write("PRINT".getBytes());
        // The shadow socket routes writes into a sink stream, so reading five bytes back shows
        // that writes go through the returned socket.
        assertArrayEquals("PRINT".getBytes(), shadowOf(socket).getOutputStreamSink().readNBytes(5));
    }

    @Test
    public void leSendsTheDataWholeInChunksOfTheMtu() throws Exception {
        // i from 0 to 399 wraps through the byte range, so a lost or reordered chunk breaks the
        // comparison.
        byte[] data = new byte[400];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        StringBuilder trace = new StringBuilder();
        Future<?> sent = startSendBle(data, trace);
        // The printer offers a single service with a characteristic that takes writes with a
        // response.
        BluetoothGatt gatt = printerUp(service("49535343-fe7d-4ae5-8fa9-9fafd205e455",
                characteristic("49535343-8841-43f4-a8d4-ecbe34729bb3", BluetoothGattCharacteristic.PROPERTY_WRITE)));
        // Waits for sendBle to finish. Anything it threw comes out here, wrapped in
        // ExecutionException.
        sent.get();
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (byte[] chunk : chunks) whole.write(chunk);
        assertArrayEquals(data, whole.toByteArray());
        // With the mtu=185 shown in the trace, the chunk length must be 180: 180 + 180 + 40 = 400
        // bytes.
        assertEquals(List.of(180, 180, 40), chunks.stream().map(chunk -> chunk.length).toList());
        // answers=true is expected for the PROPERTY_WRITE characteristic used here, and the trace
        // must end with sent. The trace is also the failure message.
        assertTrue(trace.toString(), trace.toString().endsWith(" mtu=185 answers=true sent"));
        // The connection must be closed after a successful send as well.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void leWithNowhereToWriteFailsAndReleasesTheConnection() throws Exception {
        // One byte is enough, because the point is that there is nowhere to write.
        Future<?> sent = startSendBle(new byte[]{1}, new StringBuilder());
        // The only characteristic is read-only, so no writable target exists.
        BluetoothGatt gatt = printerUp(service("0000ff00-0000-1000-8000-00805f9b34fb",
                characteristic("0000ff01-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_READ)));
        Throwable failure = assertThrows(ExecutionException.class, sent::get).getCause();
        assertEquals("Bluetooth LE: nowhere to send print data", failure.getMessage());
        // sendBle must close the GATT even when it fails.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void writableCharacteristicIsFoundByKnownPairThenOutsideStandardServices() {
        // One GATT is reused, and the services added to its shadow accumulate, so each step below
        // searches a growing set.
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
        ShadowBluetoothGatt printer = shadowOf(gatt);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        // A standard 0x18xx service is passed over even when it has a writable characteristic.
        printer.addDiscoverableService(service("00001800-0000-1000-8000-00805f9b34fb",
                characteristic("00002a00-0000-1000-8000-00805f9b34fb", write)));
        // An empty callback, so that notifyConnection has something to report to.
        printer.setGattCallback(new BluetoothGattCallback() {});
        printer.notifyConnection(ADDRESS);
        gatt.discoverServices();
        // Only a standard service is on offer, so nothing is found.
        assertNull(MainActivity.findWritableCharacteristic(gatt));

        BluetoothGattCharacteristic other = characteristic("12345678-0000-1000-8000-00805f9b34fb", write);
        printer.addDiscoverableService(service("abcd0000-0000-1000-8000-00805f9b34fb", other));
        gatt.discoverServices();
        // A writable characteristic in a non-standard service is the fallback choice.
        assertSame(other, MainActivity.findWritableCharacteristic(gatt));

        BluetoothGattCharacteristic known = characteristic("00002af1-0000-1000-8000-00805f9b34fb", write);
        printer.addDiscoverableService(service("000018f0-0000-1000-8000-00805f9b34fb", known));
        gatt.discoverServices();
        // The known service and characteristic pair must win, though the fallback is still on
        // offer.
        assertSame(known, MainActivity.findWritableCharacteristic(gatt));
    }

    @Test
    public void awaitResponseSkipsOtherEventsAndFailsOnDisconnectOrSilence() throws Exception {
        // Events that don't match are taken and dropped: mtu:185 is skipped to reach written:0.
        LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>(List.of("mtu:185", "written:0"));
        assertEquals("written:0", MainActivity.awaitResponse(events, "written", 1));
        // A disconnect queued ahead of the wanted event ends the wait with an IOException that
        // names it, although written:0 waits behind it.
        events.addAll(List.of("disconnected:8", "written:0"));
        assertEquals("Bluetooth LE: disconnected:8",
                assertThrows(IOException.class, () -> MainActivity.awaitResponse(events, "written", 1)).getMessage());
        // An empty queue and a zero wait must fail, naming the awaited word in parentheses.
        events.clear();
        assertEquals("Bluetooth LE: no answer (services)",
                assertThrows(IOException.class, () -> MainActivity.awaitResponse(events, "services", 0)).getMessage());
    }

    /**
     * Runs sendBle on the sender thread, because it blocks until the printer side, driven from the
     * test thread, answers.
     */
    private Future<?> startSendBle(byte[] data, StringBuilder trace) {
        return sender.submit(() -> {
            activity.sendBle(device, data, trace);
            return null;
        });
    }

    // Waits for sendBle's connection, then brings the printer up with its one service.
    private BluetoothGatt printerUp(BluetoothGattService service) throws InterruptedException {
        // The shadow device records each GATT connection. The loop relies on this list showing the
        // connection that sendBle makes later.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        while (gatts.isEmpty()) Thread.sleep(10);
        BluetoothGatt gatt = gatts.get(0);
        // The service is added before the link is reported up, so discovery after connecting finds
        // it.
        shadowOf(gatt).addDiscoverableService(service);
        // The callback that sendBle registered receives this as a change to the connected state.
        shadowOf(gatt).notifyConnection(ADDRESS);
        return gatt;
    }

    private static BluetoothGattService service(String uuid, BluetoothGattCharacteristic characteristic) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        return service;
    }

    private BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        // Records every value written. The clone keeps a later change to the same array out of the
        // record.
        return new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0) {
            @Override
            public boolean setValue(byte[] value) {
                chunks.add(value.clone());
                return super.setValue(value);
            }
        };
    }
}
