/*
 * Wraps the runtime permission API for one Activity. Each check method asks ContextCompat whether
 * one permission is granted. Each request method asks the system for that permission under its own
 * request code, so the Activity can tell the answers apart in onRequestPermissionsResult. The
 * answer arrives later, so a caller must act on it in that callback, not right after requesting.
 */
package com.domain.storyteller;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks and requests the runtime permissions that the screens need: camera, and reading and
 * writing external storage.
 */
public class MarshMallowPermission {

    /**
     * The three codes are distinct so that results can be matched; any new code must differ from
     * all three.
     */
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 1;
    public static final int READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 2;
    public static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 3;

    Activity activity;

    public MarshMallowPermission(Activity activity) {
        this.activity = activity;
    }

    public boolean checkPermissionForCamera() {
        return check(Manifest.permission.CAMERA);
    }

    public boolean checkPermissionForReadExternalStorage() {
        return check(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public boolean checkPermissionForWriteExternalStorage() {
        return check(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void requestPermissionForCamera() {
        request(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST_CODE);
    }

    public void requestPermissionForReadExternalStorage() {
        request(Manifest.permission.READ_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
    }

    public void requestPermissionForWriteExternalStorage() {
        request(Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
    }

    boolean check(String permission) {
        // On devices below Android 6 permissions are granted at install, so this returns true
        // whenever the manifest declares the permission.
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    void request(String permission, int requestCode) {
        // Asks for one permission per call; the result comes back to the activity passed to the
        // constructor.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
