package com.dorbefen.locationmanager.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/**
 * Translucent activity that asks the platform for the permissions {@link BackgroundGeolocation}
 * puts in its intent, then hands the outcome back to the pending request and finishes. With
 * {@link #EXTRA_ASK_BACKGROUND}, background location is asked for in a second request once
 * foreground location is granted, as the platform requires; the answer comes after that step.
 */
public class TSPermissionActivity extends Activity {
    /** Request code of every requestPermissions call of this activity (both steps). */
    public static final int REQUEST_CODE = 2501;

    /** String[]: the permissions of the first request. */
    public static final String EXTRA_PERMISSIONS = "permissions";
    /** int: id of the pending request in BackgroundGeolocation. */
    public static final String EXTRA_REQUEST_ID = "requestId";
    /** boolean: ask ACCESS_BACKGROUND_LOCATION after foreground location is granted (API 29+). */
    public static final String EXTRA_ASK_BACKGROUND = "askBackground";

    private static final String STATE_BACKGROUND_ASKED = "backgroundAsked";

    private int requestId;
    private boolean askBackground;
    private boolean backgroundAsked;
    private boolean delivered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0);
        askBackground = intent.getBooleanExtra(EXTRA_ASK_BACKGROUND, false);
        if (savedInstanceState != null) {
            // Recreated: the platform delivers the pending answer to this instance.
            backgroundAsked = savedInstanceState.getBoolean(STATE_BACKGROUND_ASKED, false);
            return;
        }
        String[] permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
        if (permissions == null || permissions.length == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Nothing to ask (below API 23 permissions are granted at install).
            deliver(true, false);
            return;
        }
        for (String permission : permissions) {
            if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission)) {
                backgroundAsked = true;
            }
        }
        requestPermissions(permissions, REQUEST_CODE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_BACKGROUND_ASKED, backgroundAsked);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE || delivered) {
            return;
        }
        if (permissions.length == 0) {
            // Interrupted request: treated as a cancellation.
            deliver(false, false);
            return;
        }
        if (askBackground && !backgroundAsked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && (isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION))
                && !isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            backgroundAsked = true;
            requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_CODE);
            return;
        }
        // The platform will not ask again for a refused permission when it shows no rationale.
        boolean neverAskAgain = false;
        for (String permission : permissions) {
            if (!isGranted(permission) && !shouldShowRequestPermissionRationale(permission)) {
                neverAskAgain = true;
            }
        }
        deliver(true, neverAskAgain);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Gone without an answer: the request still resolves, with the current status.
        if (!delivered && !isChangingConfigurations()) {
            delivered = true;
            BackgroundGeolocation.getInstance(this).onPermissionResult(requestId, false, false);
        }
    }

    private void deliver(boolean answered, boolean neverAskAgain) {
        if (delivered) {
            return;
        }
        delivered = true;
        BackgroundGeolocation.getInstance(this).onPermissionResult(requestId, answered, neverAskAgain);
        finish();
    }

    private boolean isGranted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
