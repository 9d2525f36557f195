/*
 * Wraps the built-in Sunmi printer's AIDL service. bind() asks Android to connect, and the
 * ServiceConnection stores the IWoyouService proxy and sets isBound once the connection arrives.
 * Each print method first checks isConnected() and, if that fails, reports "not connected" through
 * the caller's SunmiPrintCallback. Otherwise it forwards the request along with an ICallback from
 * createCallback, which routes the service's replies back to that same SunmiPrintCallback. A
 * RemoteException thrown by a call is logged and sent to onError. bind() must be called, and the
 * asynchronous connection must arrive, before any request can reach the printer; unbind() clears
 * that state.
 */
package com.fendator.escpos.print;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Sunmi Printer Service Wrapper
 * Provides AIDL communication with Sunmi built-in thermal printer
 */
public class SunmiPrintService {
    private static final String TAG = "SunmiPrint";
    
    // Sunmi Printer Service constants
    private static final String SUNMI_PACKAGE = "woyou.aidlservice.jiuiv5";
    /**
     * Used as the intent action; together with the package, it identifies the service to bind.
     */
    private static final String SUNMI_SERVICE = "woyou.aidlservice.jiuiv5.IWoyouService";
    
    /**
     * Set and cleared only by the ServiceConnection callbacks and unbind(); it stays null until
     * the connection arrives.
     */
    private IWoyouService woyouService;
    private Context context;
    /**
     * Kept in step with woyouService; isConnected() requires both, so a request made between
     * bind() and onServiceConnected is rejected.
     */
    private boolean isBound = false;

    public SunmiPrintService(Context context) {
        this.context = context;
    }

    /**
     * Bind to Sunmi Printer Service
     */
    public void bind() {
        Intent intent = new Intent();
        intent.setPackage(SUNMI_PACKAGE);
        intent.setAction(SUNMI_SERVICE);
        try {
            // bindService returns at once; true only means the bind request was accepted, and
            // woyouService is assigned later in onServiceConnected.
            boolean result = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            Log.i(TAG, "bindService result: " + result);
        } catch (Exception e) {
            // A failure here is only logged; the caller notices it later because isConnected()
            // stays false.
            Log.e(TAG, "Failed to bind Sunmi service: " + e.getMessage());
        }
    }

    /**
     * Unbind from Sunmi Printer Service
     */
    public void unbind() {
        // The connection stays registered from bind() on, even before it arrives or after a
        // disconnect, so unbindService is always called to release it.
        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
                Log.e(TAG, "unbind error: " + e.getMessage());
            }
            // State is cleared even when unbindService throws, so later requests report "not
            // connected".
            isBound = false;
            woyouService = null;
        }
    }

    /**
     * Initialize printer
     */
    public void initPrinter(SunmiPrintCallback callback) {
        if (!isConnected()) {
            callback.onError("Sunmi printer not connected");
            return;
        }
        try {
            // The method returns before the printer finishes; the outcome arrives later through
            // the created ICallback.
            woyouService.printerInit(createCallback(callback));
        } catch (RemoteException e) {
            Log.e(TAG, "initPrinter error: " + e.getMessage());
            callback.onError(e.getMessage());
        }
    }

    /**
     * Print bitmap image
     */
    public void printBitmap(Bitmap bitmap, SunmiPrintCallback callback) {
        if (!isConnected()) {
            callback.onError("Sunmi printer not connected");
            return;
        }
        try {
            // Scale bitmap down to fit printer width if needed
            int targetWidth = 576; // Default 80mm width
            // Bitmaps up to 576 px wide keep their width; wider ones shrink to 576. For example, a
            // 1152x800 bitmap gives a ratio of 0.5 and becomes 576x400.
            if (bitmap.getWidth() <= targetWidth) {
                targetWidth = bitmap.getWidth();
            }
            if (bitmap.getWidth() != targetWidth) {
                float ratio = (float) targetWidth / bitmap.getWidth();
                int newHeight = Math.round(bitmap.getHeight() * ratio);
                bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, newHeight, true);
            }
            // When scaling happened, the service receives the new scaled bitmap rather than the
            // caller's original.
            woyouService.printBitmap(bitmap, createCallback(callback));
        } catch (RemoteException e) {
            Log.e(TAG, "printBitmap error: " + e.getMessage());
            callback.onError(e.getMessage());
        }
    }

    /**
     * Print raw ESC/POS data bytes directly
     */
    public void printRawData(byte[] data, SunmiPrintCallback callback) {
        if (!isConnected()) {
            callback.onError("Sunmi printer not connected");
            return;
        }
        try {
            // The bytes are passed on unchanged, with no check or conversion here.
            woyouService.sendRAWData(data, createCallback(callback));
        } catch (RemoteException e) {
            Log.e(TAG, "printRawData error: " + e.getMessage());
            callback.onError(e.getMessage());
        }
    }

    /**
     * Print and feed paper
     */
    public void feedPaper(int lines, SunmiPrintCallback callback) {
        if (!isConnected()) {
            callback.onError("Sunmi printer not connected");
            return;
        }
        try {
            woyouService.lineWrap(lines, createCallback(callback));
        } catch (RemoteException e) {
            Log.e(TAG, "feedPaper error: " + e.getMessage());
            callback.onError(e.getMessage());
        }
    }

    /**
     * Cut paper (for printers with cutter)
     */
    public void cutPaper(SunmiPrintCallback callback) {
        if (!isConnected()) {
            callback.onError("Sunmi printer not connected");
            return;
        }
        try {
            woyouService.cutPaper(createCallback(callback));
        } catch (RemoteException e) {
            Log.e(TAG, "cutPaper error: " + e.getMessage());
            callback.onError(e.getMessage());
        }
    }

    /**
     * Set text alignment
     */
    public void setAlignment(int alignment, SunmiPrintCallback callback) {
        if (!isConnected()) {
            callback.onError("Sunmi printer not connected");
            return;
        }
        try {
            woyouService.setAlignment(alignment, createCallback(callback));
        } catch (RemoteException e) {
            Log.e(TAG, "setAlignment error: " + e.getMessage());
            callback.onError(e.getMessage());
        }
    }

    /**
     * Print text directly (no ESC/POS)
     */
    public void printText(String text, SunmiPrintCallback callback) {
        if (!isConnected()) {
            callback.onError("Sunmi printer not connected");
            return;
        }
        try {
            woyouService.printText(text, createCallback(callback));
        } catch (RemoteException e) {
            Log.e(TAG, "printText error: " + e.getMessage());
            callback.onError(e.getMessage());
        }
    }

    /**
     * Get printer status
     */
    public void getPrinterStatus(SunmiPrintCallback callback) {
        if (!isConnected()) {
            callback.onError("Sunmi printer not connected");
            return;
        }
        try {
            // The result comes back through onRunResult, onReturnString or onRaiseException of the
            // created callback.
            woyouService.getPrinterStatus(createCallback(callback));
        } catch (RemoteException e) {
            Log.e(TAG, "getPrinterStatus error: " + e.getMessage());
            callback.onError(e.getMessage());
        }
    }

    /**
     * Check if printer is connected
     */
    public boolean isConnected() {
        // Both are needed: onServiceConnected sets both, while a disconnect or unbind() clears
        // both.
        return isBound && woyouService != null;
    }

    /**
     * Print bitmap with specified paper width
     * @param paperWidth 58 scales to 384px, any other value to 576px
     */
    public void printBitmapWithWidth(Bitmap bitmap, int paperWidth, SunmiPrintCallback callback) {
        // Unlike printBitmap, this scales to the exact target width, upward too. For example, a
        // 384x200 bitmap with paperWidth 80 becomes 576x300; printBitmap then keeps that width.
        int targetWidth = (paperWidth == 58) ? 384 : 576;
        if (bitmap.getWidth() != targetWidth) {
            float ratio = (float) targetWidth / bitmap.getWidth();
            int newHeight = Math.round(bitmap.getHeight() * ratio);
            bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, newHeight, true);
        }
        // The connection check happens only here, after any scaling has been done.
        printBitmap(bitmap, callback);
    }

    /**
     * Create ICallback for AIDL calls
     */
    private ICallback createCallback(SunmiPrintCallback callback) {
        // A new stub is made per request, so each reply reaches the callback of the request that
        // caused it; the service invokes these methods on a binder thread.
        return new ICallback.Stub() {
            @Override
            public void onRunResult(boolean isSuccess) throws RemoteException {
                if (isSuccess) {
                    callback.onSuccess();
                } else {
                    // A failed result carries no detail, so the message is fixed.
                    callback.onError("Print operation failed");
                }
            }

            @Override
            public void onReturnString(String result) throws RemoteException {
                // String results, such as a status reply, are passed on to the SunmiPrintCallback.
                Log.d(TAG, "Callback result: " + result);
                callback.onReturnString(result);
            }

            @Override
            public void onRaiseException(int code, String msg) throws RemoteException {
                Log.e(TAG, "Callback exception [" + code + "]: " + msg);
                // The code is only logged; the callback receives just the message.
                callback.onError(msg);
            }
        };
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface turns the raw IBinder into a typed IWoyouService whose calls go to the
            // printer service.
            woyouService = IWoyouService.Stub.asInterface(service);
            isBound = true;
            Log.i(TAG, "Sunmi printer service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process goes away; the binding remains
            // registered, and onServiceConnected may run again when the service restarts.
            woyouService = null;
            isBound = false;
            Log.w(TAG, "Sunmi printer service disconnected");
        }
    };

    /**
     * onReturnString defaults to a no-op, so implementers need to handle only success and error.
     */
    public interface SunmiPrintCallback {
        void onSuccess();
        void onError(String msg);
        default void onReturnString(String result) {}
    }
}
