// Part of the small replacement, in stubs/, for the ESC/POS library that no registry here serves:
// the printer's commands, each sent on the Bluetooth link as it is given.
package com.dantsu.escposprinter;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

public class EscPosPrinterCommands {
    private static final byte[] RESET = { 0x1B, 0x40 };
    static final byte[] CUT_PAPER = { 0x1D, 0x56, 0x01 };

    private final BluetoothConnection connection;

    public EscPosPrinterCommands(BluetoothConnection connection) {
        this.connection = connection;
    }

    public EscPosPrinterCommands connect() throws EscPosConnectionException {
        if (!connection.isConnected()) {
            connection.connect();
        }
        return this;
    }

    public EscPosPrinterCommands reset() throws EscPosConnectionException {
        connection.write(RESET);
        return this;
    }

    /** ESC d n: prints what is buffered and feeds n lines. */
    public EscPosPrinterCommands feedPaper(int lines) throws EscPosConnectionException {
        connection.write(feedCommand(lines));
        return this;
    }

    public EscPosPrinterCommands printImage(byte[] image) throws EscPosConnectionException {
        connection.write(image);
        return this;
    }

    public EscPosPrinterCommands cutPaper() throws EscPosConnectionException {
        connection.write(CUT_PAPER);
        return this;
    }

    static byte[] feedCommand(int lines) {
        return new byte[] { 0x1B, 0x64, (byte) Math.max(0, Math.min(lines, 255)) };
    }

    /**
     * The GS v 0 raster command for the bitmap, a bit a pixel, most significant bit first, set for
     * dark pixels. This replacement has no dithering: with or without gradient, a pixel is dark
     * when it is opaque and its luminance is below half.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, boolean gradient) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;
        byte[] command = new byte[8 + bytesPerRow * height];
        byte[] header = { 0x1D, 0x76, 0x30, 0x00,
                (byte) bytesPerRow, (byte) (bytesPerRow >> 8), (byte) height, (byte) (height >> 8) };
        System.arraycopy(header, 0, command, 0, header.length);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int luminance = (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    command[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return command;
    }
}
