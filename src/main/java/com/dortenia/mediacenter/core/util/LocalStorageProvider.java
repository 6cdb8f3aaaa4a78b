/*
 * Builds paths under an app folder on external storage for downloads, uploads and temporary files,
 * and asks media scanning to pick up files by broadcasting intents. Only the download folder is
 * created when missing; the upload and temp paths are returned as strings and not created. Each
 * method takes a Context, but the folder name does not depend on it.
 */
package com.dortenia.mediacenter.core.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class LocalStorageProvider {
    private static String getAppDirName(Context context) {
        return "eHomeMediaCenter";
    }

    public static void anewScanMediaStore(Context context, String path) {
        String paramPath = "file://" + path;
        paramPath = paramPath.replaceAll("///+", "///");
        // Sends the MEDIA_MOUNTED action for this path with read-only set to false.
        Intent intent = new Intent("android.intent.action.MEDIA_MOUNTED", Uri.parse(paramPath));
        intent.putExtra("read-only", false);
        context.sendBroadcast(intent);
    }

    public static String getDownloadLocalFilePath(Context context, String name) {
        return getDownloadLocalPath(context) + File.separator + name;
    }

    public static String getDownloadLocalPath(Context context) {
        String extPath = Environment.getExternalStorageDirectory().getPath();
        String appPath = getAppDirName(context);
        String downloadPath = extPath + File.separator + appPath + File.separator + "download";
        File file = new File(downloadPath);
        // The result of mkdirs is not checked, so the path is returned even if creation fails.
        if (!file.exists()) {
            file.mkdirs();
        }
        return downloadPath;
    }

    public static String getTempStoragePath(Context context) {
        String extPath = Environment.getExternalStorageDirectory().getPath();
        String appPath = getAppDirName(context);
        return extPath + File.separator + appPath + File.separator + "temp";
    }

    public static String getUploadLocalFilePath(Context context, String name) {
        return getUploadLocalPath(context) + File.separator + name;
    }

    public static String getUploadLocalPath(Context context) {
        String extPath = Environment.getExternalStorageDirectory().getPath();
        String appPath = getAppDirName(context);
        return extPath + File.separator + appPath + File.separator + "upload";
    }

    public static void scanMediaFile(Context context, File file) {
        Intent scanMediaFileIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        // Uri.fromFile gives the scanner a file URI for this file.
        scanMediaFileIntent.setData(Uri.fromFile(file));
        context.sendBroadcast(scanMediaFileIntent);
    }

    public static void scanMediaFile(Context context, String path) {
        scanMediaFile(context, new File(path));
    }
}
