// Part of the small replacement, in stubs/, for the ESC/POS library that no registry here serves:
// the Bluetooth link to the printer, an RFCOMM socket on the Serial Port Profile.
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnection {
    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream stream;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothConnection connect() throws EscPosConnectionException {
        if (isConnected()) {
            return this;
        }
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
            socket.connect();
            stream = socket.getOutputStream();
        } catch (IOException e) {
            disconnect();
            throw new EscPosConnectionException("Unable to connect to bluetooth device: " + e.getMessage());
        }
        return this;
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected() && stream != null;
    }

    /** Sends the bytes at once. */
    public void write(byte[] bytes) throws EscPosConnectionException {
        if (!isConnected()) {
            throw new EscPosConnectionException("Unable to send data to device: not connected");
        }
        try {
            stream.write(bytes);
            stream.flush();
        } catch (IOException e) {
            throw new EscPosConnectionException("Unable to send data to device: " + e.getMessage());
        }
    }

    public BluetoothConnection disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // The link is dropped either way.
            }
        }
        socket = null;
        stream = null;
        return this;
    }
}
