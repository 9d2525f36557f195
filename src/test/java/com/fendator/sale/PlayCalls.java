/*
 * Reads a JSON file that names paired printers, a grant flag, a Sunmi flag and a list of calls,
 * and builds one Host from them. It then replays the calls in order through that Host, printing
 * each answer together with the bytes and Sunmi records the call produced.
 */
package com.fendator.sale;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import woyou.aidlservice.jiuiv5.SunmiPrinterStandIn;

/**
 * The start here (kept out of the normal test run): mvn -q test -Dtest=PlayCalls -Dcalls=FILE starts
 * MainActivity under Robolectric, plays the device that FILE describes, posts each of its calls as the
 * web page does, and prints each answer with what the printers received.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayCalls {
    @Test
    public void play() throws Exception {
        // Without -Dcalls, the path falls back to examples/calls.json, resolved from the working
        // directory.
        String path = System.getProperty("calls", "examples/calls.json");
        JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        JSONArray printers = file.optJSONArray("paired");
        // A file without a "paired" array gives zero printers; an entry without a name keeps a
        // null name, which Host sets on the device as it stands.
        String[][] paired = new String[printers == null ? 0 : printers.length()][];
        for (int i = 0; i < paired.length; i++) {
            paired[i] = new String[] { printers.getJSONObject(i).optString("name", null), printers.getJSONObject(i).getString("address") };
        }
        SunmiPrinterStandIn sunmi = file.optBoolean("sunmi") ? new SunmiPrinterStandIn() : null;
        Host host = new Host(paired, file.optBoolean("grant", true), sunmi);
        // Counts the Sunmi record entries already printed, so that after each call only the
        // entries that call added are shown.
        int recorded = 0;
        JSONArray calls = file.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            JSONObject options = call.optJSONObject("options");
            System.out.println("> " + call.getString("method") + " " + (options == null ? "{}" : options));
            // Missing options become an empty object, because Host.call puts the options into the
            // posted message.
            JSONObject answer = host.call(call.getString("method"), options == null ? new JSONObject() : options);
            System.out.println("< " + (answer == null ? "no answer" : answer));
            // take empties each printer's buffer, so the hex shows only this call's bytes, and a
            // printer that got nothing prints no line.
            for (String[] printer : paired) {
                StringBuilder hex = new StringBuilder();
                for (byte b : Host.take(printer[1])) {
                    hex.append(String.format("%02X ", b));
                }
                if (hex.length() > 0) {
                    System.out.println("  printer " + printer[1] + " received: " + hex.toString().trim());
                }
            }
            for (; sunmi != null && recorded < sunmi.record.size(); recorded++) {
                System.out.println("  Sunmi printer: " + sunmi.record.get(recorded));
            }
        }
    }
}
