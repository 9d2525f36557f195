/*
 * Exposes Bluetooth ESC/POS printing and a built-in Sunmi printer to a Capacitor web app. The
 * Bluetooth path runs in order: requestPermissions, then getPairedPrinters to list bonded devices,
 * then connectPrinter, which stores the shared connection and printer fields that printText,
 * printRaw, printImage and feedPaper then write through; disconnectInternal clears both. The Sunmi
 * path binds SunmiPrintService in load when the device looks like a Sunmi, unbinds it in
 * handleOnDestroy, and printInternalImage prints copies through a chain of service callbacks.
 * Every plugin method ends by resolving or rejecting the call it was given.
 */
package com.fendator.escpos.print;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.dantsu.escposprinter.EscPosCharsetEncoding;
import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.EscPosPrinterCommands;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The aliases declared here are the exact strings later passed to requestPermissionForAliases and
 * getPermissionState, so renaming one here means changing it at each of those calls too.
 */
@CapacitorPlugin(
        name = "EscPosPrint",
        permissions = {
                @Permission(alias = "BLUETOOTH_CONNECT", strings = { Manifest.permission.BLUETOOTH_CONNECT }),
                @Permission(alias = "BLUETOOTH_SCAN", strings = { Manifest.permission.BLUETOOTH_SCAN }),
                @Permission(alias = "BLUETOOTH", strings = { Manifest.permission.BLUETOOTH }),
                @Permission(alias = "LOCATION", strings = { Manifest.permission.ACCESS_FINE_LOCATION })
        }
)
public class EscPosPrintPlugin extends Plugin {
    // Log tag used by load and disconnectInternal.
    private static final String TAG = "EscPosPrintPlugin";

    // Default values
    private static final int DEFAULT_CHARSET_ID = 21;
    // Paired with DEFAULT_CHARSET_ID whenever a call omits its charset options: connectPrinter and
    // printText both build an EscPosCharsetEncoding from this name and that id.
    private static final String DEFAULT_ENCODING = "CP874";
    // Dot widths for the two paper sizes. WIDTH_80MM is also the default and fallback image width
    // in both image methods.
    private static final int WIDTH_80MM = 576;
    private static final int WIDTH_58MM = 384;
    // Character counts handed to EscPosPrinter. Any paperWidthMm other than 58 gets the 80 mm
    // values, so 76 gives 42 characters.
    private static final int CHARS_PER_LINE_80 = 42;
    private static final int CHARS_PER_LINE_58 = 32;
    private static final int DEFAULT_WIDTH = 576; // Default to 80mm width

    // Set only by connectPrinter and nulled by disconnectInternal. It can be non-null yet no
    // longer connected, which is why ensureConnected also asks isConnected.
    private BluetoothConnection bluetoothConnection;
    // Built alongside the connection in connectPrinter. printText only checks that it is non-null
    // and then prints through its own per-call printer.
    private EscPosPrinter printer;

    // ── Sunmi internal printer ──
    private SunmiPrintService sunmiPrintService;
    // Tracks bind and unbind calls only. printInternalImage gates on the service's isConnected
    // instead of this flag.
    private boolean sunmiBound = false;

    @Override
    public void load() {
        // The base load must run before the Sunmi service is created with getContext.
        super.load();
        // On non-Sunmi devices sunmiPrintService stays null, and every Sunmi method treats null as
        // not connected.
        if (isSunmiDevice()) {
            sunmiPrintService = new SunmiPrintService(getContext());
            sunmiPrintService.bind();
            sunmiBound = true;
            Log.i(TAG, "Sunmi device detected — bound internal printer service");
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Unbinds only when a service was created in load, so on other devices this does nothing
        // beyond the base cleanup.
        super.handleOnDestroy();
        if (sunmiPrintService != null) {
            sunmiPrintService.unbind();
            sunmiBound = false;
        }
    }

    /** Detect if running on a Sunmi device. */
    private boolean isSunmiDevice() {
        // Matching is case-insensitive substring matching and each field is null-checked first.
        // Either brand or manufacturer containing sunmi is enough, and so is any model name
        // containing v1 or v2: a model "V2_PRO" lowers to "v2_pro" and matches.
        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return (brand != null && brand.toLowerCase().contains("sunmi")) ||
               (manufacturer != null && manufacturer.toLowerCase().contains("sunmi")) ||
               (model != null && (model.toLowerCase().contains("v1") || model.toLowerCase().contains("v2")));
    }

    @PluginMethod
    public void isSunmiConnected(PluginCall call) {
        // Always resolves. connected is false whenever no service was created, and the device
        // fields are reported so the caller can see why detection matched or not.
        JSObject ret = new JSObject();
        ret.put("connected", sunmiPrintService != null && sunmiPrintService.isConnected());
        ret.put("isSunmiDevice", isSunmiDevice());
        ret.put("brand", Build.BRAND);
        ret.put("model", Build.MODEL);
        call.resolve(ret);
    }

    @PluginMethod
    public void printInternalImage(PluginCall call) {
        // Same options and defaults as printImage. All inputs are read before validation, so
        // missing options fall back to their defaults rather than failing.
        String imageBase64 = call.getString("imageBase64", "");
        int copies = call.getInt("copies", 1);
        int width = call.getInt("width", WIDTH_80MM);
        int feedBefore = call.getInt("feedBefore", 0);
        int feedAfter = call.getInt("feedAfter", 3);
        boolean autoCut = call.getBoolean("autoCut", true);
        int paperWidthMm = call.getInt("paperWidthMm", 80);

        // The image is checked before the service, so a missing image is reported even on devices
        // without the Sunmi printer.
        if (imageBase64 == null || imageBase64.isEmpty()) {
            call.reject("imageBase64 is required");
            return;
        }

        // Rejects both on non-Sunmi devices (null service) and while the bound service is not yet
        // or no longer connected.
        if (sunmiPrintService == null || !sunmiPrintService.isConnected()) {
            call.reject("Sunmi internal printer not connected");
            return;
        }

        try {
            // Malformed base64 throws IllegalArgumentException, which the generic catch below
            // turns into a rejection.
            byte[] imageBytes = Base64.decode(imageBase64, Base64.DEFAULT);
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // Turning off density scaling keeps the decoded pixel size equal to the encoded image,
            // so the width comparison below sees the real width.
            decodeOptions.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, decodeOptions);
            if (bitmap == null) {
                call.reject("Failed to decode image from base64");
                return;
            }

            // A width of zero or less falls back to 576 dots. Aspect ratio is kept: a 1152x800
            // image gives scale 0.5 and is resized to 576x400, while a 576-wide image is left
            // untouched.
            int targetWidth = (width > 0) ? width : WIDTH_80MM;
            if (bitmap.getWidth() != targetWidth) {
                float scale = (float) targetWidth / bitmap.getWidth();
                int newHeight = Math.round(bitmap.getHeight() * scale);
                bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, newHeight, true);
            }

            // Print copies sequentially
            printSunmiCopy(0, copies, bitmap, feedBefore, feedAfter, autoCut, call);

        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
            // turned into a rejection.
            call.reject("Out of memory while processing image");
        } catch (Exception e) {
            call.reject("Internal image print error: " + e.getMessage());
        }
    }

    /** Print one copy at a time via Sunmi SDK callbacks. */
    private void printSunmiCopy(int current, int total, Bitmap bitmap, int feedBefore,
                                 int feedAfter, boolean autoCut, PluginCall call) {
        // Ends the chain and resolves with the requested total. With copies 0 or negative nothing
        // is printed, yet the call still resolves successfully.
        if (current >= total) {
            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("message", "Printed internal image " + total + " time(s)");
            call.resolve(ret);
            return;
        }

        // Each copy runs init, optional feed, bitmap print, optional feed, optional cut and then
        // the next copy. Feed and cut errors are ignored so the chain continues, but init or print
        // errors reject and stop any remaining copies.
        sunmiPrintService.initPrinter(new SunmiPrintService.SunmiPrintCallback() {
            @Override
            public void onSuccess() {
                // With feedBefore zero or negative the feed step is skipped and printing starts
                // straight after init.
                if (feedBefore > 0) {
                    sunmiPrintService.feedPaper(feedBefore, new SunmiPrintService.SunmiPrintCallback() {
                        @Override
                        public void onSuccess() { doPrint(); }
                        @Override
                        public void onError(String e) { doPrint(); }
                    });
                } else {
                    doPrint();
                }
            }

            @Override
            public void onError(String error) {
                // Rejecting here ends the chain, so copies after this one are never attempted.
                call.reject("Init error: " + error);
            }

            // Shared by both feed outcomes and the no-feed branch, so the bitmap print happens
            // exactly once per copy.
            private void doPrint() {
                sunmiPrintService.printBitmap(bitmap, new SunmiPrintService.SunmiPrintCallback() {
                    @Override
                    public void onSuccess() {
                        // Same pattern as the leading feed: a failed trailing feed still goes on
                        // to cut.
                        if (feedAfter > 0) {
                            sunmiPrintService.feedPaper(feedAfter, new SunmiPrintService.SunmiPrintCallback() {
                                @Override
                                public void onSuccess() { cutAndNext(); }
                                @Override
                                public void onError(String e) { cutAndNext(); }
                            });
                        } else {
                            cutAndNext();
                        }
                    }
                    @Override
                    public void onError(String error) {
                        // A print failure does not cut or feed; the call is rejected with the
                        // service's error text.
                        call.reject("Print error: " + error);
                    }
                });
            }

            // When autoCut is false the copy ends without a cut, and the next copy starts right
            // after.
            private void cutAndNext() {
                if (autoCut) {
                    sunmiPrintService.cutPaper(new SunmiPrintService.SunmiPrintCallback() {
                        @Override
                        public void onSuccess() { nextCopy(); }
                        @Override
                        public void onError(String e) { nextCopy(); }
                    });
                } else {
                    nextCopy();
                }
            }

            // Recursing with current + 1 and the same arguments is what advances the loop; the
            // call is resolved only when current reaches total.
            private void nextCopy() {
                printSunmiCopy(current + 1, total, bitmap, feedBefore, feedAfter, autoCut, call);
            }
        });
    }

    // Returns the stored connection only while it reports connected, otherwise null.
    private BluetoothConnection getCurrentConnection() {
        BluetoothConnection conn = bluetoothConnection;
        if (conn != null && conn.isConnected()) return conn;
        return null;
    }

    // Below API 31 (S) the legacy BLUETOOTH alias is requested instead of connect and scan.
    // Location is requested on every level. The string "permissionsCallback" must match the
    // callback method's name.
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // Request required aliases based on API level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissionForAliases(new String[] { "BLUETOOTH_CONNECT", "BLUETOOTH_SCAN", "LOCATION" }, call, "permissionsCallback");
        } else {
            requestPermissionForAliases(new String[] { "BLUETOOTH", "LOCATION" }, call, "permissionsCallback");
        }
    }

    @PermissionCallback
    private void permissionsCallback(PluginCall call) {
        // After user responds to permission dialogs
        boolean hasConnect = getPermissionState("BLUETOOTH_CONNECT") == PermissionState.GRANTED;
        // Reads the states after the dialogs close. Aliases that were not requested on this API
        // level are simply not granted.
        boolean hasScan = getPermissionState("BLUETOOTH_SCAN") == PermissionState.GRANTED;
        boolean hasLocation = getPermissionState("LOCATION") == PermissionState.GRANTED;

        // On API 31 and up connect and scan are enough, and location may be declined, as in
        // hasRequiredBluetoothPermissions. Below 31, either location or legacy BLUETOOTH is
        // enough, as in that helper.
        if (hasConnect && hasScan) {
            call.resolve();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Legacy BLUETOOTH is only read on this branch, since it is never requested on API 31
            // and up.
            boolean hasLegacyBluetooth = getPermissionState("BLUETOOTH") == PermissionState.GRANTED;
            if (hasLocation || hasLegacyBluetooth) {
                call.resolve();
                return;
            }
            call.reject("Required Bluetooth permissions were denied");
        } else {
            call.reject("Required Bluetooth permissions were denied");
        }
    }

    @PluginMethod
    public void getPairedPrinters(PluginCall call) {
        // Checks run permission first, then adapter presence, then whether Bluetooth is on, and
        // each failure has its own message.
        if (!hasRequiredBluetoothPermissions()) {
            call.reject("Bluetooth permissions not granted");
            return;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            call.reject("Bluetooth is not supported on this device");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            call.reject("Bluetooth is disabled");
            return;
        }

        try {
            // Lists already bonded devices only; no discovery scan is made. A null or empty set
            // resolves with an empty printers array.
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            List<JSONObject> printers = new ArrayList<>();
            if (pairedDevices != null) {
                for (BluetoothDevice device : pairedDevices) {
                    JSONObject printer = new JSONObject();
                    String name = device.getName();
                    // Device names can be null, so "Unknown" keeps the name key present in every
                    // entry.
                    printer.put("name", name != null ? name : "Unknown");
                    printer.put("address", device.getAddress());
                    printers.add(printer);
                }
            }
            JSObject ret = new JSObject();
            ret.put("printers", new JSArray(printers));
            call.resolve(ret);
        } catch (SecurityException e) {
            call.reject("SecurityException accessing paired devices: " + e.getMessage());
        } catch (JSONException e) {
            call.reject("JSONException: " + e.getMessage());
        }
    }

    @PluginMethod
    public void connectPrinter(PluginCall call) {
        // The MAC-style address usually comes from getPairedPrinters.
        String address = call.getString("address");
        if (address == null || address.isEmpty()) {
            call.reject("Printer address is required");
            return;
        }
        if (!hasRequiredBluetoothPermissions()) {
            call.reject("Bluetooth permissions not granted");
            return;
        }

        // Close existing connection if open
        disconnectInternal();

        // The previous connection has already been closed at this point, so any failure from here
        // on leaves the plugin with no connection.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            call.reject("Bluetooth not supported");
            return;
        }

        try {
            // A malformed address makes getRemoteDevice throw IllegalArgumentException, which is
            // reported below as an invalid address.
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            // Open the ESC/POS Bluetooth connection
            bluetoothConnection = new BluetoothConnection(device).connect();

            // Create printer instance for the requested paper width and charset
            int paperWidthMm = call.getInt("paperWidthMm", 80); // Default to 80mm
            String charsetName = call.getString("charsetEncoding", DEFAULT_ENCODING);
            int codePageId = call.getInt("charsetId", DEFAULT_CHARSET_ID);

            // Exactly 58 selects 384 dots, 32 characters and 48 mm printable. Any other value, for
            // example 80 or 76, selects 576 dots, 42 characters and 72 mm.
            int printerWidthPx = (paperWidthMm == 58) ? WIDTH_58MM : WIDTH_80MM;
            int printerNbrCharactersPerLine = (paperWidthMm == 58) ? CHARS_PER_LINE_58 : CHARS_PER_LINE_80;
            float printableWidthMm = (paperWidthMm == 58) ? 48f : 72f;

            EscPosCharsetEncoding charsetEncoding = new EscPosCharsetEncoding(charsetName, codePageId);
            // Printer settings are fixed at 203 DPI with the printable width and character count
            // chosen above. The settings returned below echo these values back to the caller.
            printer = new EscPosPrinter(
                    bluetoothConnection,
                    203, // DPI
                    printableWidthMm, // Printable width in mm
                    printerNbrCharactersPerLine, // Chars per line
                    charsetEncoding
            );

            JSObject ret = new JSObject();
            ret.put("connected", bluetoothConnection.isConnected());
            ret.put("message", "Connected to " + (device.getName() != null ? device.getName() : address));
            // An anonymous JSObject subclass with an instance initializer. It can capture the
            // locals only because they are never reassigned.
            ret.put("settings", new JSObject() {{
                put("paperWidthMm", paperWidthMm);
                put("printerWidthDots", printerWidthPx);
                put("charsPerLine", printerNbrCharactersPerLine);
                put("charsetEncoding", charsetName);
                put("charsetId", codePageId);
            }});
            call.resolve(ret);
        } catch (SecurityException e) {
            call.reject("SecurityException: " + e.getMessage());
        } catch (EscPosConnectionException e) {
            call.reject("Connection failed: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            call.reject("Invalid Bluetooth address: " + e.getMessage());
        } catch (Exception e) {
            call.reject("Unexpected error: " + e.getMessage());
        }
    }

    @PluginMethod
    public void disconnectPrinter(PluginCall call) {
        // Always resolves, even when nothing was connected or the disconnect threw, because
        // disconnectInternal only logs errors.
        disconnectInternal();
        call.resolve();
    }

    @PluginMethod
    public void isConnected(PluginCall call) {
        JSObject ret = new JSObject();
        // Reports only the Bluetooth connection; the Sunmi state comes from isSunmiConnected.
        boolean connected = bluetoothConnection != null && bluetoothConnection.isConnected();
        ret.put("connected", connected);
        call.resolve(ret);
    }

    @PluginMethod
    public void printText(PluginCall call) {
        String text = call.getString("text", "");
        int copies = call.getInt("copies", 1);
        String encoding = call.getString("encoding", DEFAULT_ENCODING);
        int codePageId = call.getInt("charsetId", DEFAULT_CHARSET_ID);

        // An omitted text defaults to empty and so is rejected the same way as an explicit empty
        // string.
        if (text == null || text.isEmpty()) {
            call.reject("Text is required");
            return;
        }

        if (!ensureConnected()) {
            call.reject("Printer not connected");
            return;
        }

        try {
            // Requires a printer set up by connectPrinter
            EscPosPrinter p = getPrinter();
            // Fails if connectPrinter never succeeded or disconnect has cleared the printer, even
            // though the actual printing below does not use that stored printer.
            if (p == null) {
                call.reject("Printer not initialized");
                return;
            }

            // Print with specified encoding/codepage
            EscPosCharsetEncoding cs = new EscPosCharsetEncoding(encoding, codePageId);
            int paperWidthMm = call.getInt("paperWidthMm", 80);
            // Charset and width are taken per call, so the options given to connectPrinter do not
            // apply here unless they are passed again. Here too, 58 selects the narrow settings
            // and anything else the wide ones.
            int nbrChars = (paperWidthMm == 58) ? CHARS_PER_LINE_58 : CHARS_PER_LINE_80;
            float widthMm = (paperWidthMm == 58) ? 48f : 72f;
            EscPosPrinter localPrinter = new EscPosPrinter(bluetoothConnection, 203, widthMm, nbrChars, cs);

            // Each copy is parsed and printed as the library's formatted text and then cut. Copies
            // of zero or less print nothing but still resolve with success.
            for (int i = 0; i < copies; i++) {
                localPrinter.printFormattedTextAndCut(text);
            }

            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("message", "Printed " + copies + " copy/copies");
            call.resolve(ret);
        } catch (EscPosConnectionException | EscPosEncodingException | EscPosBarcodeException | EscPosParserException e) {
            call.reject("Print error: " + e.getMessage());
        }
    }

    @PluginMethod
    public void printRaw(PluginCall call) {
        String dataBase64 = call.getString("data", "");
        int copies = call.getInt("copies", 1);
        if (dataBase64 == null || dataBase64.isEmpty()) {
            call.reject("Raw data (base64) is required");
            return;
        }
        if (!ensureConnected()) {
            call.reject("Printer not connected");
            return;
        }

        try {
            // The decoded bytes are written unchanged, copies times, with no reset, feed or cut
            // added between them.
            byte[] bytes = Base64.decode(dataBase64, Base64.DEFAULT);
            for (int i = 0; i < copies; i++) {
                bluetoothConnection.write(bytes);
            }
            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("message", "Sent raw ESC/POS " + copies + " time(s)");
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Raw print error: " + e.getMessage());
        }
    }

    @PluginMethod
    public void printImage(PluginCall call) {
        String imageBase64 = call.getString("imageBase64", "");
        int copies = call.getInt("copies", 1);
        int width = call.getInt("width", WIDTH_80MM); // printer dot width, default to 80mm width
        int feedBefore = call.getInt("feedBefore", 0); // blank lines before
        int feedAfter = call.getInt("feedAfter", 3); // blank lines after
        boolean autoCut = call.getBoolean("autoCut", true);

        if (imageBase64 == null || imageBase64.isEmpty()) {
            call.reject("imageBase64 is required");
            return;
        }

        // Only checks that a connection object exists. If it has dropped, the failure comes from
        // connect or a write below and is reported as an image print error.
        if (bluetoothConnection == null) {
            call.reject("Printer not connected");
            return;
        }

        try {
            byte[] imageBytes = Base64.decode(imageBase64, Base64.DEFAULT);
            // Decode without inScaled so the image is NOT auto-scaled by density
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, decodeOptions);
            if (bitmap == null) {
                call.reject("Failed to decode image from base64");
                return;
            }

            // Scale to exact target width if specified
            int targetWidth = (width > 0) ? width : WIDTH_80MM;
            if (bitmap.getWidth() != targetWidth) {
                float scale = (float) targetWidth / bitmap.getWidth();
                int newHeight = Math.round(bitmap.getHeight() * scale);
                bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, newHeight, true);
            }

            // Raw command writer over the same connection. connect must be called before any
            // command is sent.
            EscPosPrinterCommands commands = new EscPosPrinterCommands(bluetoothConnection);
            commands.connect();

            // Convert to ESC/POS bitmap bytes using the built-in algorithm
            byte[] imgData = EscPosPrinterCommands.bitmapToBytes(bitmap, false);

            // The image bytes are converted once before the loop and reused for every copy. Each
            // copy resets the printer, feeds, prints, feeds and cuts in that order.
            for (int i = 0; i < copies; i++) {
                // Resetting at the start of each copy keeps modes left over from earlier output
                // from affecting the image.
                commands.reset();
                if (feedBefore > 0) {
                    commands.feedPaper(feedBefore);
                }
                commands.printImage(imgData);
                if (feedAfter > 0) {
                    commands.feedPaper(feedAfter);
                }
                if (autoCut) {
                    commands.cutPaper();
                }
            }

            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("message", "Printed image " + copies + " time(s)");
            call.resolve(ret);
        } catch (OutOfMemoryError e) {
            call.reject("Out of memory while processing image");
        } catch (Exception e) {
            call.reject("Image print error: " + e.getMessage());
        }
    }

    @PluginMethod
    public void feedPaper(PluginCall call) {
        // Defaults to 3 lines, the same as printImage's feedAfter default.
        int lines = call.getInt("lines", 3);
        if (!ensureConnected()) {
            call.reject("Printer not connected");
            return;
        }
        try {
            EscPosPrinterCommands commands = new EscPosPrinterCommands(bluetoothConnection);
            commands.connect();
            commands.feedPaper(lines);
            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("message", "Fed " + lines + " line(s)");
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Feed error: " + e.getMessage());
        }
    }

    // An exception from isConnected counts as disconnected, so the callers reject instead of
    // throwing.
    private boolean ensureConnected() {
        if (bluetoothConnection == null) return false;
        try {
            return bluetoothConnection.isConnected();
        } catch (Exception ignored) {
            return false;
        }
    }

    // The finally block clears both fields even when disconnect throws, so later calls always see
    // the plugin as disconnected.
    private void disconnectInternal() {
        try {
            if (bluetoothConnection != null) {
                bluetoothConnection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error disconnecting: " + e.getMessage());
        } finally {
            bluetoothConnection = null;
            printer = null;
        }
    }

    // Applies the same rule as permissionsCallback: connect and scan on API 31 and up, otherwise
    // location or legacy Bluetooth.
    private boolean hasRequiredBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return getPermissionState("BLUETOOTH_CONNECT") == PermissionState.GRANTED
                    && getPermissionState("BLUETOOTH_SCAN") == PermissionState.GRANTED;
        }
        // pre-S: location or legacy bluetooth permission is enough
        return getPermissionState("LOCATION") == PermissionState.GRANTED
                || getPermissionState("BLUETOOTH") == PermissionState.GRANTED;
    }

    // Null before the first successful connectPrinter and after any disconnect.
    private EscPosPrinter getPrinter() {
        // Printer is created in connectPrinter
        return this.printer;
    }
}
