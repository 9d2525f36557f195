package com.fendator.sale;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * The host's part, under Robolectric: starts the real MainActivity, plays the device (Bluetooth with
 * its paired printers, the permission prompt, a Sunmi printer service) and posts the web page's
 * plugin calls through Capacitor's androidBridge interface.
 */
public final class Host {
    private static final String[] PERMISSIONS = { Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION };

    /** What each printer's socket received, by address; a printer that isn't paired can't be reached. */
    static final Map<String, ByteArrayOutputStream> received = new HashMap<>();

    public final ActivityController<MainActivity> controller;
    public final Bridge bridge;
    private final boolean grant;
    private ShadowActivity.PermissionsRequest answered;
    private int nextCallbackId;

    /** paired holds {name, address} pairs; sunmi, when given, is bound as the device's printer service. */
    public Host(String[][] paired, boolean grant, IWoyouService.Stub sunmi) throws InterruptedException {
        this.grant = grant;
        received.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (String[] printer : paired) {
            BluetoothDevice device = adapter.getRemoteDevice(printer[1]);
            shadowOf(device).setName(printer[0]);
            bonded.add(device);
            received.put(printer[1], new ByteArrayOutputStream());
        }
        shadowOf(adapter).setBondedDevices(bonded);
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        if (grant) {
            application.grantPermissions(PERMISSIONS);
        } else {
            application.denyPermissions(PERMISSIONS);
        }
        if (sunmi != null) {
            ShadowBuild.setBrand("SUNMI");
            Intent intent = new Intent().setPackage("woyou.aidlservice.jiuiv5").setAction("woyou.aidlservice.jiuiv5.IWoyouService");
            application.setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName("woyou.aidlservice.jiuiv5", "PrinterService"), sunmi);
        }
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
        idle();
    }

    /** Posts a call as the page's JavaScript does and returns the answer the page gets, or null. */
    public JSONObject call(String method, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++nextCallbackId);
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", "EscPosPrint")
                .put("methodName", method).put("options", options);
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            idle();
        }
        String script = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        if (script == null || !script.contains("\"callbackId\":\"" + callbackId + "\"")) {
            return null;
        }
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    /** Lets the plugin thread finish what was posted to it, then runs what it handed to the main thread. */
    public void idle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bytes that the printer at this address received since the last take. */
    public static byte[] take(String address) {
        ByteArrayOutputStream bytes = received.get(address);
        byte[] taken = bytes.toByteArray();
        bytes.reset();
        return taken;
    }

    /** A PNG, in base64, whose left half is black and right half white. */
    public static String png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        new Canvas(bitmap).drawRect(0, 0, width / 2f, height, black);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /** Capacitor's Bridge asks for the service worker controller, which needs a real WebView. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Each socket is new (Robolectric's shares one among all devices): a paired printer's records what
     * is written to it, and any other address can't be reached.
     */
    @Implements(BluetoothDevice.class)
    public static class Printer extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice device;

        @Override
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ByteArrayOutputStream bytes = received.get(device.getAddress());
            if (bytes == null) {
                // The shadow throws its connect exception only from a closed socket.
                shadowOf(socket).setConnectException(new IOException("read failed, socket might closed or timeout"));
                socket.close();
            } else {
                shadowOf(socket).setOutputStream(new PipedOutputStream() {
                    @Override
                    public void write(int b) {
                        bytes.write(b);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) {
                        bytes.write(b, off, len);
                    }
                });
            }
            return socket;
        }
    }
}
