package com.fendator.sale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Bluetooth jobs, each posted through the bridge as the web page does. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPrintTest {
    private static final String PRINTER = "00:11:22:33:44:55";
    private static final String NAMELESS = "00:11:22:33:44:66";
    private static final byte[] FEED_AND_CUT = { 0x1B, 0x64, 3, 0x1D, 0x56, 1 };

    private Host host;

    private Host start(boolean grant) throws Exception {
        host = new Host(new String[][] { { "RPP02N", PRINTER }, { null, NAMELESS } }, grant, null);
        return host;
    }

    private JSONObject call(String method, Object... options) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < options.length; i += 2) {
            json.put((String) options[i], options[i + 1]);
        }
        return host.call(method, json);
    }

    private static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    private void connect58() throws Exception {
        assertTrue(call("connectPrinter", "address", PRINTER, "paperWidthMm", 58).getBoolean("success"));
    }

    @Test
    public void requestPermissionsResolvesWhenGrantedAndRejectsWhenDenied() throws Exception {
        assertTrue(start(true).call("requestPermissions", new JSONObject()).getBoolean("success"));
        assertEquals("Required Bluetooth permissions were denied",
                error(start(false).call("requestPermissions", new JSONObject())));
    }

    @Test
    public void getPairedPrintersListsBondedDevicesWhenAllowedAndBluetoothIsOn() throws Exception {
        start(true);
        JSONArray printers = call("getPairedPrinters").getJSONObject("data").getJSONArray("printers");
        assertEquals(2, printers.length());
        for (int i = 0; i < 2; i++) {
            JSONObject printer = printers.getJSONObject(i);
            assertEquals(printer.getString("address").equals(PRINTER) ? "RPP02N" : "Unknown", printer.getString("name"));
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("Bluetooth is disabled", error(call("getPairedPrinters")));
        start(false);
        assertEquals("Bluetooth permissions not granted", error(call("getPairedPrinters")));
    }

    @Test
    public void connectPrinterAnswersItsSettingsAndDisconnectPrinterEndsTheLink() throws Exception {
        start(true);
        JSONObject data = call("connectPrinter", "address", PRINTER, "paperWidthMm", 58).getJSONObject("data");
        assertTrue(data.getBoolean("connected"));
        assertEquals("Connected to RPP02N", data.getString("message"));
        JSONObject settings = data.getJSONObject("settings");
        assertEquals(384, settings.getInt("printerWidthDots"));
        assertEquals(32, settings.getInt("charsPerLine"));
        settings = call("connectPrinter", "address", PRINTER).getJSONObject("data").getJSONObject("settings");
        assertEquals(576, settings.getInt("printerWidthDots"));
        assertEquals(42, settings.getInt("charsPerLine"));
        assertEquals("CP874", settings.getString("charsetEncoding"));
        assertTrue(call("isConnected").getJSONObject("data").getBoolean("connected"));
        call("disconnectPrinter");
        assertEquals(false, call("isConnected").getJSONObject("data").getBoolean("connected"));
    }

    @Test
    public void connectPrinterRejectsAMissingOrMalformedAddressAndAnUnreachablePrinter() throws Exception {
        start(true);
        connect58();
        assertEquals("Printer address is required", error(call("connectPrinter")));
        assertTrue(error(call("connectPrinter", "address", "printer")).startsWith("Invalid Bluetooth address"));
        assertTrue(error(call("connectPrinter", "address", "66:77:88:99:AA:BB")).startsWith("Connection failed"));
        // The failed attempt has dropped the printer connected before it.
        assertEquals(false, call("isConnected").getJSONObject("data").getBoolean("connected"));
    }

    @Test
    public void printTextSendsTheFormattedLinesInTheCodePageThenCuts() throws Exception {
        start(true);
        connect58();
        call("printText", "text", "[C]<b>Total</b>\n[L]<u>Coffee</u>[R]45.00\nสวัสดี", "paperWidthMm", 58);
        // Code page 21, the lines in 32 columns (Thai in CP874), then the feed and the cut.
        String expected = "\u001Bt\u0015" + " ".repeat(13) + "\u001BE\u0001Total\u001BE\u0000\n"
                + "\u001B-\u0001Coffee\u001B-\u0000" + " ".repeat(10 + 11) + "45.00\n"
                + "\u00CA\u00C7\u00D1\u00CA\u00B4\u00D5\n" + "\u001Bd\u0003\u001DV\u0001";
        assertEquals(expected, new String(Host.take(PRINTER), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void printTextRejectsWhatItCannotPrint() throws Exception {
        start(true);
        assertEquals("Printer not connected", error(call("printText", "text", "Total")));
        connect58();
        assertEquals("Text is required", error(call("printText")));
        assertTrue(error(call("printText", "text", "<i>Total</i>")).startsWith("Print error: Unknown tag"));
        assertTrue(error(call("printText", "text", "<b>Total")).startsWith("Print error: Tag <b> is not closed"));
        assertTrue(error(call("printText", "text", "合計")).startsWith("Print error: Character '合'"));
        assertTrue(error(call("printText", "text", "Total", "encoding", "CP-NONE")).startsWith("Print error: Unknown charset"));
        assertEquals(0, Host.take(PRINTER).length);
    }

    @Test
    public void printRawSendsTheDecodedBytesPerCopy() throws Exception {
        start(true);
        assertEquals("Printer not connected", error(call("printRaw", "data", "G0A=")));
        connect58();
        assertEquals("Raw data (base64) is required", error(call("printRaw")));
        call("printRaw", "data", Base64.encodeToString(new byte[] { 0x1B, 0x40, 0x0A }, Base64.NO_WRAP), "copies", 2);
        assertArrayEquals(new byte[] { 0x1B, 0x40, 0x0A, 0x1B, 0x40, 0x0A }, Host.take(PRINTER));
    }

    @Test
    public void printImageScalesToTheDotWidthAndSendsARasterImageWithFeedAndCut() throws Exception {
        start(true);
        assertEquals("Printer not connected", error(call("printImage", "imageBase64", Host.png(8, 8))));
        connect58();
        assertEquals("Failed to decode image from base64", error(call("printImage", "imageBase64", "bm90IGFuIGltYWdl")));
        call("printImage", "imageBase64", Host.png(1152, 800));
        byte[] bytes = Host.take(PRINTER);
        // ESC @, then GS v 0 for 72 bytes (576 dots) by 400 rows, the left half dark.
        assertArrayEquals(new byte[] { 0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 72, 0, (byte) 144, 1 }, Arrays.copyOf(bytes, 10));
        assertEquals(2 + 8 + 72 * 400 + FEED_AND_CUT.length, bytes.length);
        assertEquals((byte) 0xFF, bytes[10]);
        assertEquals(0, bytes[10 + 71]);
        assertArrayEquals(FEED_AND_CUT, Arrays.copyOfRange(bytes, bytes.length - 6, bytes.length));
    }

    @Test
    public void feedPaperFeedsTheLinesAsked() throws Exception {
        start(true);
        assertEquals("Printer not connected", error(call("feedPaper")));
        connect58();
        call("feedPaper", "lines", 2);
        assertArrayEquals(new byte[] { 0x1B, 0x64, 2 }, Host.take(PRINTER));
    }
}
