/*
 * Connects a web page's file input to an image picker. The caller stores the page's callback with
 * setUploadMessageAboveL, then calls checkPermission, and calls openImageChooserActivity only when
 * that returns true. openImageChooserActivity prepares a camera file and starts a chooser. The
 * activity must forward its result to loadResult, which answers the stored callback once and
 * clears it. capturedImageUri links the chooser launch to the result handling.
 */
package org.quanerix.web.utils;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.quanerix.web.utils.WebConstants.CHECK_PERMISSION_AVATAR_REQUEST_CODE;
import static org.quanerix.web.utils.WebConstants.FILE_CHOOSER_REQUEST_CODE;
import static org.quanerix.web.utils.WebConstants.MEDINA_SCHOOL_FOLDER;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import org.quanerix.R;
import org.quanerix.util.PermissionUtil;

public class WebViewImageLoader {

    private static final String TAG = WebViewImageLoader.class.getSimpleName();
    private final AppCompatActivity activity;
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Set by the first request so later calls do not ask again; nothing in this class resets it.
     */
    private boolean isStoragePermissionsRequested;
    /**
     * The file URI given to the camera, used as the result when the camera returns no data.
     */
    private Uri capturedImageUri;

    public WebViewImageLoader(final AppCompatActivity activity) {
        this.activity = activity;
    }

    private static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Offers the gallery picker, with the camera as an extra option that writes into a prepared
     * file. Without that file, the chooser is not shown and the pending callback gets no file.
     */
    public void openImageChooserActivity() {
        File imageFile = createImageFile();

        if (imageFile == null) {
            Log.e(TAG, "Failed to create file");
            Toast.makeText(activity.getApplicationContext(), R.string.not_created_file, Toast.LENGTH_LONG).show();
            // Answers the pending callback as a cancelled pick, so the page's file input isn't blocked.
            loadResultAboveL(FILE_CHOOSER_REQUEST_CODE, RESULT_CANCELED, null);
            return;
        }
        // Kept in a field because the camera writes here, and its result intent may not carry this
        // URI.
        capturedImageUri = Uri.fromFile(imageFile);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent = Intent.createChooser(intent, activity.getString(R.string.select_image));
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{cameraIntent});

        // The result comes back through the activity, which must pass it to loadResult with this
        // code.
        activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
    }

    /**
     * Returns true only when the avatar group is granted. The first failing call shows the
     * explanation dialog and returns false, and later failing calls return false without asking
     * again.
     */
    public boolean checkPermission() {
        if (PermissionUtil.hasAvatarPermissions(activity)) {
            return true;
        }

        if (isStoragePermissionsRequested) {
            return false;
        }

        isStoragePermissionsRequested = true;
        PermissionUtil.initPermissions(activity, CHECK_PERMISSION_AVATAR_REQUEST_CODE);

        return false;
    }

    /**
     * Builds only a path, AppPictures/IMG_<millis>.jpg under the public Pictures folder, creating
     * the folder if needed. Returns null if storage is not mounted writable, the folder cannot be
     * made, or access throws SecurityException.
     */
    private File createImageFile() {
        if (!isExternalStorageWritable()) {
            Log.e(TAG, "External storage is not available for write");

            return null;
        }

        File storageDir;

        try {
            storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), MEDINA_SCHOOL_FOLDER);
            if (!storageDir.exists() && !storageDir.mkdirs()) {
                Log.d(TAG, "Failed to create directory");
                return null;
            }

            return new File(storageDir, "IMG_" + System.currentTimeMillis() + ".jpg");
        } catch (SecurityException ex) {
            Log.d(TAG, "Failed to create file", ex);
            return null;
        }
    }

    /**
     * Ignores other request codes and calls that have no pending callback. A stored multi-URI
     * callback takes precedence. The single-URI callback gets the picked URI, or capturedImageUri
     * when there is no data or the result is not OK.
     */
    public void loadResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || uploadMessage == null && uploadMessageAboveL == null) {
            return;
        }

        Uri result = data == null || resultCode != RESULT_OK ? capturedImageUri : data.getData();

        if (uploadMessageAboveL != null) {
            loadResultAboveL(requestCode, resultCode, data);
        } else if (uploadMessage != null) {
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void loadResultAboveL(final int requestCode, final int resultCode, final Intent data) {
        // A null callback means the pick was already answered, so this stops it being answered
        // again.
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || uploadMessageAboveL == null) {
            return;
        }

        Uri[] results = null;

        // Any result other than RESULT_OK leaves results null, which reports a cancelled pick to
        // the page.
        if (resultCode == RESULT_OK) {
            // The camera may return an intent with neither a data URI nor clip data.
            if (data != null && (data.getDataString() != null || data.getClipData() != null)) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();

                // Multiple picks arrive as clip data; for example, three items give a
                // three-element array.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];

                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                }

                // A data URI, when present, replaces the clip data array with that single URI.
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            } else {
                results = new Uri[]{capturedImageUri};
            }
        }

        uploadMessageAboveL.onReceiveValue(results);
        // Clearing the field means each callback receives exactly one value; the next file input
        // supplies a new one.
        uploadMessageAboveL = null;
    }

    /**
     * Replaces any stored callback; it must be called before the chooser so the result has a
     * target.
     */
    public void setUploadMessageAboveL(ValueCallback<Uri[]> uploadMessage) {
        this.uploadMessageAboveL = uploadMessage;
    }
}
