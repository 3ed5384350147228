package com.selvario.lordcity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.UpdateServer;

/**
 * The start: MainActivity under Robolectric (the Android host here) against the stub server on
 * stubs/sample. Not a test; run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        UpdateServer server = new UpdateServer(Paths.get("stubs/sample"), 0);
        File files = StubbedAppTest.filesDir();
        StubbedAppTest.write(new File(files, "update_url.txt"), server.base());
        StubbedAppTest app = new StubbedAppTest() { };
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        app.activity = controller.get();
        String shown = null;
        for (int i = 0; i < 50; i++) {                   // 5 s of the app's clock, past the 3 s update check
            String url = shadowOf(app.web()).getLastLoadedUrl();
            if (!url.equals(shown)) System.out.println("loaded: " + (shown = url));
            if (i == 0) controller.start().resume().visible();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        try (Stream<Path> written = Files.walk(new File(files, "web").toPath())) {
            written.filter(Files::isRegularFile).forEach(p -> System.out.println("wrote: " + p + " (" + p.toFile().length() + " bytes)"));
        }
        server.stop();
    }
}
