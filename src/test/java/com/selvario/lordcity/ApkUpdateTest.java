/*
 * Drives the app's APK self-update against the stub server. The bridge's checkApkUpdate reads
 * apk/latest.json and shows a dialog only for a higher versionCode. Confirming downloads the
 * package to files/apk/update.apk, checks its signature against the installed app and starts the
 * installer with a read-granted content URI. Three cases are covered: a newer version that reaches
 * the installer, an equal version that only gets a toast, and a package with a different signature
 * that is deleted with no intent started.
 */
package com.selvario.lordcity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ApkUpdateTest extends StubbedAppTest {
    private static final String PKG = "com.selvario.lordcity";
    /**
     * Every download lands at this one path, whatever the served file is called. The tests read it
     * back here, or check that it is gone.
     */
    private final File apk = new File(filesDir(), "apk/update.apk");

    /** Serves an APK and gives the host what a device would read from it: its package and signature. */
    private byte[] serveApk(String path, String signature) throws Exception {
        // 150000 bytes with seed 7. The array is returned so the caller can compare it byte for
        // byte with the file on disk and with what the provider serves.
        byte[] data = bytes(150000, 7);
        serve(path, data);
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.signatures = new Signature[] { new Signature(signature) };
        // The package manager cannot read these pattern bytes as a real archive. Registering
        // archive info for the download path is what decides the package name and signature the
        // app's check sees.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
        // Sets the installed app's own signature. The check passes when the served signature
        // equals it and fails when it differs.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PKG).signatures =
            new Signature[] { new Signature("0a0b0c") };
        return data;
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        launch();
        byte[] data = serveApk("apk/lordcity-2.apk", "0a0b0c");
        // apkUrl is relative here and resolves against latest.json, so it reaches the file served
        // at apk/lordcity-2.apk. The signature test uses an absolute URL instead.
        serve("apk/latest.json", "{\"versionCode\":2,\"versionName\":\"1.1\",\"note\":\"新城区开放\",\"apkUrl\":\"lordcity-2.apk\"}");
        host("checkApkUpdate");
        // The version check runs off the main thread, so await keeps idling the main looper until
        // the dialog shows.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.1", shadowOf(dialog).getTitle().toString());
        assertEquals("新城区开放", shadowOf(dialog).getMessage().toString());
        assertEquals("下载安装", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // Clicking starts the download. The install intent is started only after the file is
        // written and its signature checked, hence the second wait.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent it = shadowOf(activity).getNextStartedActivity();
        Uri uri = Uri.parse("content://" + PKG + ".fileprovider/update.apk");
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals(uri, it.getData());
        assertEquals("application/vnd.android.package-archive", it.getType());
        // Only the read-grant bit is checked, because other flags may be set alongside it.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, it.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertArrayEquals(data, java.nio.file.Files.readAllBytes(apk.toPath()));
        // Reading through the content resolver goes through ApkFileProvider.openFile. Matching
        // bytes prove the URI maps to the file the app wrote.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(data, in.readAllBytes());
        }
        assertEquals("application/vnd.android.package-archive", activity.getContentResolver().getType(uri));
    }

    @Test
    public void versionNotAboveTheInstalledOneShowsNoDialog() throws Exception {
        launch();
        serve("apk/latest.json", "{\"versionCode\":1,\"versionName\":\"1.0\",\"apkUrl\":\"lordcity-1.apk\"}");
        host("checkApkUpdate");
        // versionCode 1 is not above the installed version, so the check ends with the up-to-date
        // toast and no dialog.
        await(() -> "客户端已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void apkWithAnotherSignatureIsDeletedAndNotInstalled() throws Exception {
        launch();
        serveApk("apk/other.apk", "0d0e0f");
        // An absolute URL built from server.base() is accepted as well as a relative one.
        serve("apk/latest.json", "{\"versionCode\":3,\"versionName\":\"1.2\",\"apkUrl\":\"" + server.base() + "apk/other.apk\"}");
        host("checkApkUpdate");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The failure toast comes after the signature check. By then the file must be deleted and
        // no install activity started.
        await(() -> "下载更新失败：安装包签名不符".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(apk.exists());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
