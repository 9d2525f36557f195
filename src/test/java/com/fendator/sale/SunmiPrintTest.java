package com.fendator.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.fendator.escpos.print.SunmiPrintService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.SunmiPrinterStandIn;

/** The Sunmi jobs: the plugin on a Sunmi device, with the stand-in bound as its printer service. */
@RunWith(RobolectricTestRunner.class)
public class SunmiPrintTest {
    private static final List<String> COPY = Arrays.asList("init", "bitmap 576x400", "feed 3", "cut");

    /** A printer service whose init, bitmap, feed or cut fail as the device's do. */
    static class FailingPrinter extends SunmiPrinterStandIn {
        /**
         * Names of the calls that should fail, out of init, bitmap, feed and cut.
         */
        private final List<String> failing;

        FailingPrinter(String... failing) {
            this.failing = Arrays.asList(failing);
        }

        /**
         * Returns true when the call is set to fail, after recording it with "failed" and
         * answering the callback: init raises an exception carrying a message, while the others
         * give a false run result.
         */
        private boolean fails(String call, ICallback callback) throws RemoteException {
            if (!failing.contains(call)) {
                return false;
            }
            record.add(call + " failed");
            if (call.equals("init")) {
                callback.onRaiseException(-1, "Printer is out of paper");
            } else {
                callback.onRunResult(false);
            }
            return true;
        }

        @Override
        public void printerInit(ICallback callback) throws RemoteException {
            if (!fails("init", callback)) super.printerInit(callback);
        }

        @Override
        public void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
            if (!fails("bitmap", callback)) super.printBitmap(bitmap, callback);
        }

        @Override
        public void lineWrap(int n, ICallback callback) throws RemoteException {
            if (!fails("feed", callback)) super.lineWrap(n, callback);
        }

        @Override
        public void cutPaper(ICallback callback) throws RemoteException {
            if (!fails("cut", callback)) super.cutPaper(callback);
        }
    }

    /**
     * Two copies of a half-black 1152x800 image, so each copy is scaled to 576x400.
     */
    private static JSONObject printTwoCopies(Host host) throws Exception {
        return host.call("printInternalImage", new JSONObject().put("imageBase64", Host.png(1152, 800)).put("copies", 2));
    }

    @Test
    public void startOnASunmiDeviceBindsItsPrinterServiceAndDestroyUnbindsIt() throws Exception {
        Host host = new Host(new String[0][], true, new SunmiPrinterStandIn());
        JSONObject data = host.call("isSunmiConnected", new JSONObject()).getJSONObject("data");
        assertTrue(data.getBoolean("connected"));
        assertTrue(data.getBoolean("isSunmiDevice"));
        assertEquals("SUNMI", data.getString("brand"));
        // Destroying the activity should unbind the single service connection made at start.
        host.controller.destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void printInternalImagePrintsEachCopyScaledToTheDotWidth() throws Exception {
        SunmiPrinterStandIn printer = new SunmiPrinterStandIn();
        JSONObject answer = printTwoCopies(new Host(new String[0][], true, printer));
        assertEquals("Printed internal image 2 time(s)", answer.getJSONObject("data").getString("message"));
        // The record holds COPY twice in order: one full init-to-cut sequence per copy.
        List<String> twoCopies = new ArrayList<>(COPY);
        twoCopies.addAll(COPY);
        assertEquals(twoCopies, printer.record);
    }

    @Test
    public void printInternalImageRejectsWithoutASunmiPrinterOrAnImage() throws Exception {
        Host host = new Host(new String[0][], true, null);
        assertEquals("Sunmi internal printer not connected", printTwoCopies(host).getJSONObject("error").getString("message"));
        assertEquals("imageBase64 is required",
                host.call("printInternalImage", new JSONObject()).getJSONObject("error").getString("message"));
    }

    @Test
    public void anInitOrPrintFailureEndsTheCopiesAndAFeedOrCutFailureDoesNot() throws Exception {
        // An init failure rejects with the exception's message, and no bitmap or second copy
        // follows.
        FailingPrinter printer = new FailingPrinter("init");
        JSONObject answer = printTwoCopies(new Host(new String[0][], true, printer));
        assertEquals("Init error: Printer is out of paper", answer.getJSONObject("error").getString("message"));
        assertEquals(Arrays.asList("init failed"), printer.record);

        // A bitmap failure stops the job after the first copy's bitmap, with no feed or cut.
        printer = new FailingPrinter("bitmap");
        answer = printTwoCopies(new Host(new String[0][], true, printer));
        assertEquals("Print error: Print operation failed", answer.getJSONObject("error").getString("message"));
        assertEquals(Arrays.asList("init", "bitmap failed"), printer.record);

        // Feed and cut failures are recorded, yet the job still resolves and both copies run in
        // full.
        printer = new FailingPrinter("feed", "cut");
        answer = printTwoCopies(new Host(new String[0][], true, printer));
        assertEquals("Printed internal image 2 time(s)", answer.getJSONObject("data").getString("message"));
        assertEquals(Arrays.asList("init", "bitmap 576x400", "feed failed", "cut failed",
                "init", "bitmap 576x400", "feed failed", "cut failed"), printer.record);
    }

    @Test
    public void theServiceForwardsItsOtherCallsToThePrinterAndReportsEachResult() throws Exception {
        SunmiPrinterStandIn printer = new SunmiPrinterStandIn();
        Host host = new Host(new String[0][], true, printer);
        // A separate service built on the activity, so a call made before bind can be seen
        // failing.
        SunmiPrintService service = new SunmiPrintService(host.controller.get());
        List<String> results = new ArrayList<>();
        SunmiPrintService.SunmiPrintCallback callback = new SunmiPrintService.SunmiPrintCallback() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onError(String msg) {
                results.add(msg);
            }

            @Override
            public void onReturnString(String result) {
                results.add(result);
            }
        };
        service.printText("Hello", callback);
        service.bind();
        // Runs the plugin thread and the main looper so that the bind's connection arrives before
        // the printer calls.
        host.idle();
        service.printText("Hello", callback);
        service.printRawData(new byte[] { 0x1B, 0x40 }, callback);
        service.setAlignment(1, callback);
        // The status text comes back through onReturnString; here it counts the three calls
        // recorded before it.
        service.getPrinterStatus(callback);
        // A 768x1000 bitmap at 58 mm is recorded as 384x500: 384 dots wide, with the height scaled
        // by 384 / 768.
        service.printBitmapWithWidth(Bitmap.createBitmap(768, 1000, Bitmap.Config.ARGB_8888), 58, callback);
        assertEquals(Arrays.asList("text Hello", "raw 2 bytes", "align 1", "status", "bitmap 384x500"), printer.record);
        assertEquals(Arrays.asList("Sunmi printer not connected", "success", "success", "success",
                "ready, 3 call(s) recorded", "success", "success"), results);
    }
}
