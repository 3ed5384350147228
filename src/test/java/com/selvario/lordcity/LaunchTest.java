/*
 * Covers startup. With no usable downloaded bundle, the activity shows splash.html under a splash
 * image, fetches the manifest's essential files into files/web, then loads index.html. A stored
 * bundle newer than the APK's loads index.html at once, and one that is not newer is deleted. An
 * activity destroyed while its manifest request is still open must survive the download's last
 * step. Each test builds the activity itself, because launch would wait for index.html.
 */
package com.selvario.lordcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public class LaunchTest extends StubbedAppTest {

    /** Remembers what the app asked of WebView's remote debugging, which the host ignores. */
    @Implements(WebView.class)
    public static class DebuggingShadow extends ShadowWebView {
        /**
         * Static and boxed, it stays null until the app calls. Boolean.FALSE therefore proves the
         * call was made, with false.
         */
        static Boolean debugging;
        @Implementation public static void setWebContentsDebuggingEnabled(boolean enabled) { debugging = enabled; }
    }

    @Test
    @Config(shadows = DebuggingShadow.class)
    public void firstLaunchShowsSplashDownloadsEssentialsThenLoadsIndex() throws Exception {
        // Served sizes match the manifest's sizes. Only the first two entries are essential, so
        // img/later.png should stay unfetched.
        serve("img/a.png", new byte[3000]);
        serve("intro/b.jpg", new byte[5000]);
        serve("img/later.png", new byte[10]);
        serve("api/manifest", "{\"files\":[{\"path\":\"img/a.png\",\"size\":3000,\"essential\":true},"
            + "{\"path\":\"intro/b.jpg\",\"size\":5000,\"essential\":true},"
            + "{\"path\":\"img/later.png\",\"size\":10,\"essential\":false}]}");
        // The download's completion reaches the main looper, which is not idled yet, so the splash
        // state can be checked right after create.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        assertEquals(ORIGIN + "splash.html", shadowOf(web()).getLastLoadedUrl());
        // The activity asks for landscape from create onward.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        ViewGroup root = (ViewGroup) web().getParent();
        assertTrue(root.getChildAt(1) instanceof ImageView);           // the splash image over the WebView
        assertEquals(Boolean.FALSE, DebuggingShadow.debugging);         // not a debuggable build

        controller.start().resume().visible();
        awaitUrl(ORIGIN + "index.html");
        assertEquals(3000, webFile("img/a.png").length());
        assertEquals(5000, webFile("intro/b.jpg").length());
        // Non-essential entries are not fetched during startup.
        assertFalse(webFile("img/later.png").exists());
    }

    @Test
    public void localBundleLoadsIndexAtOnce() throws Exception {
        // 25000 bytes passes the app's size check for a downloaded index.html, which ServingTest
        // shows a 100-byte copy fails. Version 2 is above the APK's version 1.
        write(webFile("index.html"), page(2, 25000));
        prefs().edit().putInt("bundle_version", 2).commit();
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        // A valid local bundle loads index.html during create, with no splash and no download
        // first.
        assertEquals(ORIGIN + "index.html", shadowOf(web()).getLastLoadedUrl());
        assertTrue(webFile("index.html").exists());
    }

    @Test
    public void downloadedBundleNotAboveTheApksIsDropped() throws Exception {
        File local = webFile("index.html");
        // Version 1 equals the APK's own bundle, so the copy is deleted and startup takes the
        // splash and download path.
        write(local, page(1, 25000));
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        assertFalse(local.exists());
        assertEquals(ORIGIN + "splash.html", shadowOf(web()).getLastLoadedUrl());
        awaitUrl(ORIGIN + "index.html");
    }

    @Test
    public void firstLaunchDestroyedBeforeItsDownloadEndsDoesNotCrash() throws Exception {
        // The socket accepts the connection but answers only when the test chooses. The manifest
        // request is therefore still open when the activity is destroyed.
        try (ServerSocket held = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Points the app at this socket instead of the stub server.
            write(new File(filesDir(), "update_url.txt"), "http://127.0.0.1:" + held.getLocalPort() + "/");
            Robolectric.buildActivity(MainActivity.class).create().destroy();   // e.g. recreated for landscape
            try (Socket s = held.accept()) {                                   // only now the manifest comes
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Reads and discards the request headers up to the blank line before replying.
                while (!in.readLine().isEmpty()) { }
                // A bare HTTP/1.0 reply with an empty file list. Closing the socket ends the body.
                s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n{\"files\":[]}".getBytes());
            }
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // Polls for up to 1000 × 10 ms = 10 s for the download thread to post its final step
            // to the main looper.
            for (int i = 0; i < 1000 && main.isIdle(); i++) Thread.sleep(10);
            // A non-idle looper proves the step was posted. Running it must not throw even though
            // the activity is destroyed.
            assertFalse(main.isIdle());
            main.idle();                                  // the download's last step, on the destroyed activity
        }
    }
}
