/*
 * Checks how the activity brings device features to the page. WebRTC resource requests from the
 * WebView map to Android runtime permissions. File inputs open a system picker whose result goes
 * back to the page. Pause and resume inject script that suspends and resumes the page's music and
 * saving. The content is kept landscape. Small PermissionRequest and FileChooserParams subclasses
 * play the WebView's side, and Robolectric's shadows record permission dialogs and started
 * activities so each test can answer them.
 */
package com.selvario.lordcity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebChromeClient;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class DeviceTest extends StubbedAppTest {
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;

    /** A page's WebRTC request, as the WebView hands it over. */
    static class Request extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;
        Request(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(ORIGIN); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    /**
     * Hands the request to the chrome client the app installed on the WebView, as a page asking
     * for media would, and returns it for inspection.
     */
    private Request ask(String... resources) {
        Request r = new Request(resources);
        shadowOf(web()).getWebChromeClient().onPermissionRequest(r);
        return r;
    }

    @Test
    public void webRtcRequestIsGrantedWhenThePermissionIsThere() throws Exception {
        launch();
        // With RECORD_AUDIO already held, the audio resource is granted at once and no permission
        // dialog is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertArrayEquals(new String[] { AUDIO }, ask(AUDIO).granted);
    }

    @Test
    public void webRtcRequestWaitsForTheAnswerAndGetsOnlyWhatWasGiven() throws Exception {
        launch();
        Request r = ask(AUDIO, VIDEO);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Each resource maps to one Android permission, audio to RECORD_AUDIO and video to CAMERA,
        // asked in the order of the resources.
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA },
            asked.requestedPermissions);
        // While the dialog is open nothing is granted, and the request stays pending until the
        // result arrives.
        assertNull(r.granted);
        // Updates the application's permission state to match the answer passed on the next line.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        // A partial answer, audio yes and camera no, grants only the audio resource. A toast then
        // says that without camera permission video calls connect as voice.
        assertArrayEquals(new String[] { AUDIO }, r.granted);
        assertEquals("没给相机权限，视频会按语音接通", ShadowToast.getTextOfLatestToast());

        Request refused = ask(VIDEO);
        asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] { PackageManager.PERMISSION_DENIED });
        // When no resource is left to grant, the request is denied rather than granted with an
        // empty list.
        assertTrue(refused.denied);
        // The MIDI sysex resource has no mapped permission and is denied at once, without a
        // dialog.
        assertTrue(ask(PermissionRequest.RESOURCE_MIDI_SYSEX).denied);
    }

    /** A page's &lt;input type=file accept=...&gt;. */
    private Uri[][] choose(String accept, int result, Intent data) {
        Uri[][] got = { new Uri[] { Uri.EMPTY } };
        ValueCallback<Uri[]> cb = uris -> got[0] = uris;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[] { accept }; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        assertTrue(shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), cb, params));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(accept.contains(",") ? "*/*" : accept, picker.intent.getType());
        // Delivers the picker's result to the activity, which answers the page's callback from it.
        shadowOf(activity).receiveResult(picker.intent, result, data);
        return got;
    }

    @Test
    public void fileChooserHandsThePickedFilesToThePage() throws Exception {
        launch();
        Uri a = Uri.parse("content://media/a.png"), b = Uri.parse("content://media/b.png");
        // A single pick arrives as the intent's data URI.
        assertArrayEquals(new Uri[] { a }, choose("image/*", Activity.RESULT_OK, new Intent().setData(a))[0]);
        Intent several = new Intent();
        // Several picks arrive as ClipData, and both items reach the page in order.
        several.setClipData(new ClipData("files", new String[] { "image/png" }, new ClipData.Item(a)));
        several.getClipData().addItem(new ClipData.Item(b));
        assertArrayEquals(new Uri[] { a, b }, choose("image/png,image/jpeg", Activity.RESULT_OK, several)[0]);
        // A cancelled picker gives the page null, not an empty array.
        assertNull(choose("image/*", Activity.RESULT_CANCELED, null)[0]);
    }

    @Test
    public void lifecycleSuspendsAndResumesThePageAndBackKeepsTheGame() throws Exception {
        launch();
        // Only the last evaluated script is inspected, so the music suspend, the apphide event and
        // save() must all come in one script on pause.
        controller.pause();
        String js = shadowOf(web()).getLastEvaluatedJavascript();
        assertTrue(js.contains("BGM.suspend") && js.contains("apphide") && js.contains("save()"));
        controller.resume();
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("BGM.resume()"));
        // Back moves the task to the background instead of finishing, so the running game is kept.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        ViewGroup root = (ViewGroup) web().getParent();
        // The root holds the WebView and the splash image over it. splashGone removes the image
        // after a delay that fits within 300 ms.
        assertEquals(2, root.getChildCount());
        host("splashGone");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, root.getChildCount());

        // The sticky immersive flag keeps the system bars hidden while playing.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        WebView web = web();
        // The WebView reference is taken before teardown. After destroy its last load must be
        // about:blank.
        controller.pause().stop().destroy();
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void portraitAfterItsRetriesTurnsTheContentAndLandscapeUndoesIt() throws Exception {
        launch();
        ViewGroup root = (ViewGroup) web().getParent();
        // 800 + 3 × 400 = 2000 ms covers the last retry. Still seeing portrait, the app turns the
        // content root by 90 degrees so the game is drawn landscape.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));   // 800 ms, then 3 tries 400 ms apart
        assertEquals(90f, root.getRotation(), 0f);
        controller.pause().resume();                    // still portrait: one more check in 500 ms
        // Switching the device to landscape before the check scheduled by resume runs lets that
        // check set the rotation back to 0.
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0f, root.getRotation(), 0f);
    }
}
