/*
 * Lets other apps, such as the system installer, read a downloaded update package from the app's
 * files/apk directory through a content URI. Only openFile and getType do any work. query and
 * insert return null, delete and update return 0, and onCreate reports success without any setup.
 */
package com.selvario.lordcity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

// 安装器读取下载好的更新包: content://<包名>.fileprovider/<文件名> → files/apk/<文件名>(只读)
public class ApkFileProvider extends ContentProvider {

    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File apk = new File(new File(getContext().getFilesDir(), "apk"), uri.getLastPathSegment());
        // The mode the caller asks for is ignored, and the file is always opened read-only.
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
