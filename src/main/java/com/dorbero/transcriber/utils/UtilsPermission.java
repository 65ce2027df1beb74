/*
 * Checks runtime permissions for reading storage, read-write storage and recording audio. On API
 * 23 and above, each check method requests any missing permission with its own request code and
 * returns false; the answer arrives later in the activity's onRequestPermissionsResult, whose
 * grantResults array checkGrantResults can evaluate. Below API 23 they return true without
 * checking.
 */
package com.dorbero.transcriber.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

public class UtilsPermission {

    /**
     * Request codes let the result callback tell which check asked; each check method uses exactly
     * one.
     */
    public static final int READ_EXTERNAL_STORAGE_RESULT = 100;
    public static final int STORAGE_RESULT = 102;
    public static final int RECORD_AUDIO_RESULT = 103;

    public static boolean checkReadPermission(Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};

            if (!checkPermission(activity, PERMISSIONS[0])) {
                activity.requestPermissions(PERMISSIONS, READ_EXTERNAL_STORAGE_RESULT);
                return false;
            }
        }

        return true;
    }

    public static boolean checkRecordPermission(Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

            if (!checkPermission(activity, PERMISSIONS[0])) {
                activity.requestPermissions(PERMISSIONS, RECORD_AUDIO_RESULT);
                return false;
            }
        }

        return true;
    }

    public static boolean checkRWPermission(Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

            boolean readP = checkPermission(activity, PERMISSIONS[0]);

            boolean writeP = checkPermission(activity, PERMISSIONS[1]);

            // Both permissions are requested together whenever either one is missing.
            if (!writeP || !readP) {
                activity.requestPermissions(PERMISSIONS, STORAGE_RESULT);
                return false;
            }
        }

        return true;
    }

    /**
     * An empty array, as from a cancelled request, gives false; so does any single denial.
     */
    public static boolean checkGrantResults(@NonNull int[] grantResults){

        if (grantResults.length == 0)
            return false;

        for (int result : grantResults){

            if (result != PackageManager.PERMISSION_GRANTED){

                return false;
            }

        }

        return true;
    }

    /**
     * ContextCompat performs the check on every API level, so this helper needs no version guard.
     */
    private static boolean checkPermission(Context context, String permission){

        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
