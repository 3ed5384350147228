package com.selvario.lordcity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.UpdateServer;

/**
 * MainActivity under Robolectric, pointed by files/update_url.txt at the stub server, which serves a
 * temporary folder. Every path the app asks for is served: a failed request would send it on to its
 * built-in addresses.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubbedAppTest {
    static final String ORIGIN = "https://appassets.local/";

    @Rule public TemporaryFolder served = new TemporaryFolder();
    UpdateServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startServer() throws IOException {
        server = new UpdateServer(served.getRoot().toPath(), 0);
        serve("api/manifest", "{\"files\":[]}");
        serve("index.html", page(1, 0));          // the APK's version: the 3 s check finds nothing newer
        write(new File(filesDir(), "update_url.txt"), server.base());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Builds and shows the activity and waits until it has loaded index.html. */
    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        awaitUrl(ORIGIN + "index.html");
        return activity;
    }

    static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("xiuxian", 0);
    }

    static File webFile(String path) {
        return new File(new File(filesDir(), "web"), path);
    }

    void serve(String path, String text) throws IOException {
        write(new File(served.getRoot(), path), text);
    }

    void serve(String path, byte[] data) throws IOException {
        write(new File(served.getRoot(), path), data);
    }

    static void write(File f, String text) throws IOException {
        write(f, text.getBytes(StandardCharsets.UTF_8));
    }

    static void write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /** Test data: size bytes in a pattern that the seed sets. */
    static byte[] bytes(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (i * seed);
        return b;
    }

    /** A bundle page with the given bundle-version, padded to at least minSize bytes. */
    static String page(int version, int minSize) {
        StringBuilder sb = new StringBuilder("<meta name=\"bundle-version\" content=\"" + version + "\">\n");
        while (sb.length() < minSize) sb.append("<!-- padding -->\n");
        return sb.toString();
    }

    WebView web() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Calls a method of the AndroidHost bridge object, as the page does. */
    Object host(String method, Object... args) throws Exception {
        Object bridge = shadowOf(web()).getJavascriptInterface("AndroidHost");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Runs the main looper while the app's threads work, until the condition holds (10 s at most). */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    void awaitUrl(String url) {
        await(() -> url.equals(shadowOf(web()).getLastLoadedUrl()));
    }
}
