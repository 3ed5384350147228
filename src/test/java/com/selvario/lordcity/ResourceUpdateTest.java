/*
 * Tests the bundle update check. checkUpdate fetches index.html from the update base and reads its
 * bundle-version meta tag. It stores the page, records the version in prefs and reloads index.html
 * only when the page is newer than the current bundle and large enough. The same check also starts
 * by itself three seconds after launch.
 */
package com.selvario.lordcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ResourceUpdateTest extends StubbedAppTest {

    @Test
    public void newerBundleIsStoredRecordedAndReloaded() throws Exception {
        launch();
        // Moving off index.html lets awaitUrl notice the reload the update triggers.
        web().loadUrl("about:blank");                    // the page has moved on
        serve("index.html", page(2, 25000));
        host("checkUpdate");
        awaitUrl(ORIGIN + "index.html");
        assertEquals(2, host("bundleVersion"));
        assertEquals(2, prefs().getInt("bundle_version", 0));
        assertEquals(page(2, 25000).length(), webFile("index.html").length());
    }

    @Test
    public void bundleNotNewerOrTooSmallIsNotStored() throws Exception {
        launch();
        // Setup serves version 1, the same as the APK's, so this check ends with the up-to-date
        // toast.
        host("checkUpdate");
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("资源已是最新"));
        // Version 3 at 100 bytes is rejected as bad content. Nothing is written, and the version
        // stays 1.
        serve("index.html", page(3, 100));
        host("checkUpdate");
        await(() -> "检查更新失败：资源包内容异常".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(webFile("index.html").exists());
        assertEquals(1, host("bundleVersion"));
    }

    @Test
    public void updateIsCheckedByItselfThreeSecondsAfterLaunch() throws Exception {
        // Served before launch, so the automatic check finds version 2. Right after launch,
        // nothing has been written yet.
        serve("index.html", page(2, 25000));
        launch();
        assertFalse(webFile("index.html").exists());
        // Moving the clock 3 s fires the delayed check. The download runs off the main thread,
        // hence the await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> prefs().getInt("bundle_version", 0) == 2);
        assertTrue(webFile("index.html").length() > 20000);
    }
}
