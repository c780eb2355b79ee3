/*
 * Runtime-permission helper for two fixed groups: one for camera and storage, one for audio and
 * camera. initPermissions explains a group in a dialog and, on OK, asks the system using a request
 * code. The activity must pass that code back to onRequestPermissionsResult, which maps it to a
 * denial message. hasPermissions counts devices below API 23 as granted, because those grant
 * permissions at install time.
 */
package org.quanerix.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import org.quanerix.R;
import org.quanerix.web.utils.WebConstants;

public class PermissionUtil {
    /**
     * hasPermissions checks every entry, so the avatar group counts as granted only when both are
     * held.
     */
    private static String[] AVATAR_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static String[] WEBINAR_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS};


    /**
     * Only the two request codes from WebConstants are handled; any other code does nothing. An
     * already granted group shows no dialog. The OK handler checks again before requesting,
     * because the grant may change while the dialog is open.
     */
    public static void initPermissions(Activity activity, final int permissionCode) {
        switch (permissionCode) {
        case WebConstants.CHECK_PERMISSION_AVATAR_REQUEST_CODE:
            if (hasAvatarPermissions(activity)) {
                return;
            }
            showMessageOKCancel(activity, activity.getString(R.string.avatar_permission_explain_in_app),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!hasPermissions(activity, AVATAR_PERMISSIONS)) {
                                            // Reusing this code as the request code lets
                                            // onRequestPermissionsResult pick the avatar denial
                                            // text.
                                            ActivityCompat.requestPermissions(activity, AVATAR_PERMISSIONS, WebConstants.CHECK_PERMISSION_AVATAR_REQUEST_CODE);
                                        }
                                    }
                                });
            break;
        case WebConstants.CHECK_PERMISSION_WEBINAR_REQUEST_CODE:
            if (hasWebinarPermissions(activity)) {
                return;
            }
            showMessageOKCancel(activity, activity.getString(R.string.webinar_permission_explain_in_app),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!hasPermissions(activity, WEBINAR_PERMISSIONS)) {
                                            ActivityCompat.requestPermissions(activity, WEBINAR_PERMISSIONS, WebConstants.CHECK_PERMISSION_WEBINAR_REQUEST_CODE);
                                        }
                                    }
                                });
        }
    }

    /**
     * Returns false at the first permission that is not granted. Below API 23, or with a null
     * context or array, it returns true without checking, and an empty array also yields true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {

            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean hasAvatarPermissions(Context context) {
        return hasPermissions(context, AVATAR_PERMISSIONS);
    }

    public static boolean hasWebinarPermissions(Context context) {
        return hasPermissions(context, WEBINAR_PERMISSIONS);
    }

    private static void showMessageOKCancel(Activity activity, String message, DialogInterface.OnClickListener okListener) {
        // The negative button has no listener, so it only closes the dialog and no request is
        // made.
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", okListener)
                .setNegativeButton("Отмена", null).create().show();
    }

    /**
     * Returns true only when every entry in grantResults is granted, and an empty array counts as
     * granted. On a denial it returns false. If any denied permission no longer gets a rationale,
     * it also shows the denial text for the code.
     */
    public static boolean onRequestPermissionsResult(Activity activity, final int requestCode, String[] permissions,
                                                     int[] grantResults ) {
        boolean allGranted = true;
        String message = "";

        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }

        // The text is chosen before the outcome is known; for any other code it stays the empty
        // string.
        switch (requestCode) {
        case WebConstants.CHECK_PERMISSION_AVATAR_REQUEST_CODE:
            message = activity.getString(R.string.avatar_permission_explain_denied);
            break;
        case WebConstants.CHECK_PERMISSION_WEBINAR_REQUEST_CODE:
            message = activity.getString(R.string.webinar_permission_explain_denied);
        }

        if (!allGranted) {
            boolean shouldGoToSettings = false;

            // If rationale is not offered for a denied permission, the system will no longer
            // prompt. The user is then pointed to settings instead. Granted ones are skipped.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    shouldGoToSettings = true;
                }
            }

            if (shouldGoToSettings) {
                showGoToSettingsForPermissionsAlert(activity, message);
            }

            return false;
        }

        return true;
    }

    /**
     * True if the system wants a rationale for at least one permission; always false below API 23
     * or with null arguments.
     */
    public static boolean shouldExplain(Activity activity, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Shows the text with an OK button that only closes the dialog.
     */
    private static void showGoToSettingsForPermissionsAlert(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).create().show();
    }
}
