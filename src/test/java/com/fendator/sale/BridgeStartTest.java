/*
 * Starts MainActivity under Robolectric with no paired printers and permissions granted. It checks
 * that the bridge has loaded the EscPosPrint plugin and that an isConnected call answers connected
 * as false.
 */
package com.fendator.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeStartTest {
    @Test
    public void startLoadsThePluginAndAnswersIsConnected() throws Exception {
        Host host = new Host(new String[0][], true, null);
        assertNotNull(host.bridge.getPlugin("EscPosPrint"));
        JSONObject answer = host.call("isConnected", new JSONObject());
        assertEquals(false, answer.getJSONObject("data").getBoolean("connected"));
    }
}
