package id.telvenia.app;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the Bluetooth ESC/POS printer (a device). Robolectric hands out one
 * socket for every connection; here each connect opens a fresh printer session that keeps
 * what the app writes, and closing ends nothing that a later session needs.
 */
@Implements(BluetoothSocket.class)
public class PrinterStandIn {
    static final List<ByteArrayOutputStream> sessions = new CopyOnWriteArrayList<>();

    @Implementation
    protected void connect() {
        sessions.add(new ByteArrayOutputStream());
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return sessions.get(sessions.size() - 1);
    }

    @Implementation
    protected void close() {
    }
}
