/*
 * Checks how the WebViewClient answers requests for the app's origin. A downloaded copy under
 * files/web is served when present, though index.html only when it is large enough. Otherwise the
 * asset bundled in the APK is used. Unknown paths get a 404 body, and other hosts get null so the
 * WebView loads them itself.
 */
package com.selvario.lordcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class ServingTest extends StubbedAppTest {

    /**
     * Builds a plain main-frame GET and calls the client's shouldInterceptRequest directly, as the
     * WebView would.
     */
    private WebResourceResponse get(String url) {
        Uri uri = Uri.parse(url);
        WebResourceRequest req = new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), req);
    }

    private static String body(WebResourceResponse r) throws Exception {
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void servesTheApkAssetsUnlessADownloadedCopyIsValid() throws Exception {
        launch();
        WebResourceResponse asset = get(ORIGIN + "index.html");
        assertEquals("text/html", asset.getMimeType());
        assertTrue(body(asset).contains("name=\"bundle-version\" content=\"1\""));
        // The bare origin is answered with index.html.
        assertTrue(body(get(ORIGIN)).contains("name=\"bundle-version\" content=\"1\""));

        write(webFile("index.html"), page(9, 100));
        // Although version 9 is higher, the 100-byte copy fails the size check, so the APK asset,
        // version 1, is served.
        assertTrue(body(get(ORIGIN + "index.html")).contains("content=\"1\""));   // too small: the asset
        write(webFile("index.html"), page(9, 25000));
        // At 25000 bytes the downloaded copy passes and replaces the asset.
        assertTrue(body(get(ORIGIN + "index.html")).contains("content=\"9\""));

        write(webFile("img/icon.png"), bytes(110, 3));                  // other files need not be large
        WebResourceResponse icon = get(ORIGIN + "img/icon.png");
        // The MIME type follows the file extension.
        assertEquals("image/png", icon.getMimeType());
        assertEquals(110, icon.getData().readAllBytes().length);
    }

    @Test
    public void missingPathGives404AndOtherHostsAreLeftToTheWebView() throws Exception {
        launch();
        // A missing path is answered inside the app with a body reading 404, not with null, which
        // would hand the request to the WebView.
        assertEquals("404", body(get(ORIGIN + "img/none.png")));
        assertNull(get("https://example.com/index.html"));
    }
}
