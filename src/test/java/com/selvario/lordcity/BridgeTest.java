/*
 * Calls the page-facing AndroidHost bridge directly and checks its replies. httpJson forwards the
 * method, body and token, and reports failures as JSON instead of throwing. The version and base
 * getters report which update address is in use. enableSoftware restarts the activity with a
 * software-rendered WebView. The stub server echoes api/save back as JSON, which lets the first
 * test see exactly what was sent.
 */
package com.selvario.lordcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BridgeTest extends StubbedAppTest {

    @Test
    public void httpJsonSendsBodyAndTokenAndReturnsTheReply() throws Exception {
        launch();
        String reply = (String) host("httpJson", server.base() + "api/save", "POST", "{\"gold\":5}", "tok-1");
        JSONObject echo = new JSONObject(reply);
        assertEquals("POST", echo.getString("method"));
        assertEquals("tok-1", echo.getString("token"));
        assertEquals("{\"gold\":5}", echo.getString("body"));
    }

    @Test
    public void httpJsonMarksHttpAndNetworkErrors() throws Exception {
        launch();
        // An HTTP error status comes back as ok:false with the status in msg, not as an exception
        // or a null.
        assertEquals("{\"ok\":false,\"msg\":\"HTTP 404\"}", host("httpJson", server.base() + "api/none", "GET", null, null));
        int closed;
        // Binding and at once closing a ServerSocket yields a loopback port where nothing listens.
        // The request therefore fails at connect, and the reply carries the __neterr marker.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { closed = s.getLocalPort(); }
        String reply = (String) host("httpJson", "http://127.0.0.1:" + closed + "/api", "POST", "{}", "t");
        assertEquals(1, new JSONObject(reply).getInt("__neterr"));
    }

    @Test
    public void versionsAndBasesTellWhatIsInUse() throws Exception {
        launch();
        assertEquals(1, host("bundleVersion"));
        assertEquals("1.0", host("appVersion"));
        // Setup wrote update_url.txt, which makes the stub server the update base and puts it
        // first among the candidates, ahead of the three built-in bases.
        assertEquals(server.base(), host("updateBase"));
        JSONArray candidates = new JSONArray((String) host("candidates"));
        JSONArray builtIn = new JSONArray((String) host("apiBases"));
        assertEquals(3, builtIn.length());
        assertEquals(server.base(), candidates.get(0));
        candidates.remove(0);
        assertEquals(builtIn.toString(), candidates.toString());

        // Removing the override changes the next answers at once. updateBase falls back to the
        // first built-in base, and candidates is just the built-in list.
        assertTrue(new File(filesDir(), "update_url.txt").delete());      // no request follows
        assertEquals(builtIn.get(0), host("updateBase"));
        assertEquals(builtIn.toString(), new JSONArray((String) host("candidates")).toString());
    }

    @Test
    public void enableSoftwareRecreatesTheActivityWithASoftwareLayer() throws Exception {
        launch();
        assertEquals(WebView.LAYER_TYPE_HARDWARE, web().getLayerType());
        MainActivity old = activity;
        host("enableSoftware");
        // Recreation makes a new instance. The test waits for controller.get() to change and
        // retargets activity before web() is called again.
        await(() -> controller.get() != old);
        activity = controller.get();
        awaitUrl(ORIGIN + "index.html");
        // The choice is kept in prefs as sw_render, and the new instance reads it there to choose
        // LAYER_TYPE_SOFTWARE.
        assertTrue(prefs().getBoolean("sw_render", false));
        assertEquals(WebView.LAYER_TYPE_SOFTWARE, web().getLayerType());
    }
}
