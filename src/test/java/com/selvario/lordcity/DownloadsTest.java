/*
 * Exercises the bridge's download calls. Audio files are fetched by bare name and other resources
 * by relative path, all stored under files/web. Each call has a synchronous form that returns a
 * status string and an async form that reports back by evaluating callback("status") in the page.
 * Bad names and paths are refused before any request is made. retryEssential fetches the
 * manifest's essential files again and then loads index.html.
 */
package com.selvario.lordcity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;

import org.junit.Test;

public class DownloadsTest extends StubbedAppTest {

    /**
     * The whole last evaluated script is compared, which checks both the callback name and the
     * JSON-quoted status.
     */
    private void awaitCallback(String js) {
        await(() -> js.equals(shadowOf(web()).getLastEvaluatedJavascript()));
    }

    @Test
    public void audioIsDownloadedIntoTheCache() throws Exception {
        launch();
        serve("audio/bgm.mp3", bytes(30000, 3));
        serve("audio/hit.ogg", bytes(25000, 5));
        serve("audio/win.mp3", bytes(21000, 7));
        // audioCached answers with the strings "0" and "1", not booleans.
        assertEquals("0", host("audioCached", "bgm.mp3"));
        assertEquals("ok", host("downloadAudio", "bgm.mp3"));
        assertEquals("ok", host("downloadAudio", "hit.ogg"));
        assertEquals("1", host("audioCached", "bgm.mp3"));
        // Audio is stored under files/web/audio/<name>, the same tree that resources use.
        assertArrayEquals(bytes(25000, 5), Files.readAllBytes(webFile("audio/hit.ogg").toPath()));
        host("downloadAudioAsync", "win.mp3", "onAudio");
        awaitCallback("onAudio(\"ok\")");
        assertEquals("1", host("audioCached", "win.mp3"));
    }

    @Test
    public void resourcesAreDownloadedUnderFilesWeb() throws Exception {
        launch();
        serve("img/hero.png", bytes(500, 3));
        serve("intro/op.mp4", bytes(800, 5));
        serve("img/map/town.webp", bytes(300, 7));
        assertEquals("ok", host("downloadResource", "img/hero.png"));
        assertEquals("ok", host("downloadResource", "intro/op.mp4"));
        assertArrayEquals(bytes(800, 5), Files.readAllBytes(webFile("intro/op.mp4").toPath()));
        host("downloadResourceAsync", "img/map/town.webp", "onRes");
        awaitCallback("onRes(\"ok\")");
        assertEquals(300, webFile("img/map/town.webp").length());
    }

    @Test
    public void badNamesAndPathsAreRefusedWithoutARequest() throws Exception {
        launch();
        // Audio names must be bare: a slash, or a leading "..", both give badname.
        assertEquals("badname", host("downloadAudio", "sub/a.mp3"));
        assertEquals("badname", host("downloadAudio", "..a.mp3"));
        // apk/ is not an accepted prefix. An accepted prefix that contains a .. segment gives
        // badpath instead.
        assertEquals("badprefix", host("downloadResource", "apk/update.apk"));
        assertEquals("badpath", host("downloadResource", "img/../update_url.txt"));
    }

    @Test
    public void retryEssentialDownloadsTheEssentialsAgainAndLoadsIndex() throws Exception {
        launch();
        // Loading splash.html first makes the later switch to index.html visible to awaitUrl.
        web().loadUrl(ORIGIN + "splash.html");
        serve("img/a.png", bytes(700, 3));
        // Only entries marked essential are fetched. Here that is img/a.png, 700 bytes, which is
        // checked after index.html loads.
        serve("api/manifest", "{\"files\":[{\"path\":\"img/a.png\",\"size\":700,\"essential\":true}]}");
        host("retryEssential");
        awaitUrl(ORIGIN + "index.html");
        assertEquals(700, webFile("img/a.png").length());
    }
}
