package com.selvario.lordcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends StubbedAppTest {

    @Test
    public void firstLaunchShowsSplashDownloadsEssentialsThenLoadsIndex() throws Exception {
        serve("img/a.png", new byte[3000]);
        serve("intro/b.jpg", new byte[5000]);
        serve("img/later.png", new byte[10]);
        serve("api/manifest", "{\"files\":[{\"path\":\"img/a.png\",\"size\":3000,\"essential\":true},"
            + "{\"path\":\"intro/b.jpg\",\"size\":5000,\"essential\":true},"
            + "{\"path\":\"img/later.png\",\"size\":10,\"essential\":false}]}");
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        assertEquals(ORIGIN + "splash.html", shadowOf(web()).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        ViewGroup root = (ViewGroup) web().getParent();
        assertTrue(root.getChildAt(1) instanceof ImageView);           // the splash image over the WebView

        controller.start().resume().visible();
        awaitUrl(ORIGIN + "index.html");
        assertEquals(3000, webFile("img/a.png").length());
        assertEquals(5000, webFile("intro/b.jpg").length());
        assertFalse(webFile("img/later.png").exists());
    }

    @Test
    public void localBundleLoadsIndexAtOnce() throws Exception {
        write(webFile("index.html"), page(2, 25000));
        prefs().edit().putInt("bundle_version", 2).commit();
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        assertEquals(ORIGIN + "index.html", shadowOf(web()).getLastLoadedUrl());
        assertTrue(webFile("index.html").exists());
    }

    @Test
    public void downloadedBundleNotAboveTheApksIsDropped() throws Exception {
        File local = webFile("index.html");
        write(local, page(1, 25000));
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        assertFalse(local.exists());
        assertEquals(ORIGIN + "splash.html", shadowOf(web()).getLastLoadedUrl());
        awaitUrl(ORIGIN + "index.html");
    }
}
