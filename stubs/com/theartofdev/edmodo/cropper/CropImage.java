// Stand-in for the Android Image Cropper library's CropImage (an image-picker library that is
// not served here): only the pick-an-image and permission helpers that the app calls.
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

public final class CropImage {
    private CropImage() {
    }

    /** True when the manifest asks for the camera permission and it is not granted yet. */
    public static boolean isExplicitCameraPermissionRequired(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && isRequestedInManifest(activity, Manifest.permission.CAMERA)
                && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
    }

    /** Only content uris need the permission; file uris in the app's own folders do not. */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && uri != null
                && "content".equals(uri.getScheme())
                && context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED;
    }

    public static void startPickImageActivity(Activity activity, String title, int requestCode) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(Intent.createChooser(pick, title), requestCode);
    }

    public static Uri getPickImageResultUri(Context context, Intent data) {
        return data == null ? null : data.getData();
    }

    private static boolean isRequestedInManifest(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String requested : info.requestedPermissions) {
                    if (permission.equals(requested)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always there; treat a miss as "not requested".
        }
        return false;
    }
}
