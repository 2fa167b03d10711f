package com.elritia.phoenix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Handles package files, including OBB files
 */
public final class DCFileGoogle extends DCFile {
    /**
     * Set while a permission request is in progress, and once its result has arrived. Left without
     * an initializer, which would run after the base constructor and clear a request it made.
     */
    private boolean mRequestingPermissions;
    private boolean mRequestingPermissionsFinished = false;

    /**
     * Register all pack files, including any OBB files
     */
    @Override
    public final void registerExtraPackFiles() {
        // Register the main and patch OBB files if they are present
        if (!mExtraPackFilesInitialised) {
            mExtraPackFilesInitialised = true;

            if (OBBFileDownloader.getInstance() == null || !OBBFileDownloader.hasLatestOBBFiles()) {
                mExtraPackFilesInitialised = false;
            } else {
                String obbFilename = OBBFileDownloader.getLatestOBBFilename(false);
                if (mExtraPackFilesInitialised && OBBFileDownloader.fileExists(obbFilename)) {
                    mExtraPackFilesInitialised &= checkPermission();
                    if (mExtraPackFilesInitialised) {
                        nativeRegisterPackFile(obbFilename, false);
                    }
                }

                obbFilename = OBBFileDownloader.getLatestOBBFilename(true);
                if (mExtraPackFilesInitialised && OBBFileDownloader.fileExists(obbFilename)) {
                    mExtraPackFilesInitialised = mExtraPackFilesInitialised && checkPermission();
                    if (mExtraPackFilesInitialised) {
                        nativeRegisterPackFile(obbFilename, false);
                    }
                }
            }
        }
    }

    /**
     * Resume the app
     * This checks whether we had been requesting permissions
     * If the request has finished, the flags are reset
     * Otherwise the extra pack files are registered again
     */
    @Override
    public final void resume(Activity activity) {
        // For permission requests, ensure flags are reset once the result has arrived
        if (mRequestingPermissions) {
            if (mRequestingPermissionsFinished) {
                mRequestingPermissions = false;
                mRequestingPermissionsFinished = false;
            }
            // We are now waiting for permission result
        } else {
            // Try again
            registerExtraPackFiles();
        }
    }

    /**
     * Store the results of a permission request
     * @param grantResults Grant results
     */
    public final void permissionResult(int[] grantResults) {
        if (grantResults.length > 0) {
            DCCore core = DCCore.getInstance();
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                core.clearError(1);
                registerExtraPackFiles();
            } else {
                core.raiseError(1, "Storage access is required to access additional downloaded data for this app.");
            }
            mRequestingPermissionsFinished = true;
        }
    }

    /**
     * Check for permission (Android 6.0+, skip on older devices)
     * @return true if storage access is granted
     */
    private boolean checkPermission() {
        boolean result = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(DCCore.getInstance().getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED);

        if (!result) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    DCCore.getInstance().getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {

                // Additional rationale should be displayed
                final Activity activity = DCCore.getInstance().getActivity();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                        alertBuilder.setTitle("Permission Required");
                        alertBuilder.setMessage("Storage access is required to access additional " +
                                "downloaded data for this app.");
                        alertBuilder.setCancelable(false);
                        alertBuilder.setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        requestPermission();
                                    }
                                });
                        AlertDialog alert = alertBuilder.create();
                        alert.setCancelable(false);
                        alert.setCanceledOnTouchOutside(false);
                        alert.show();
                    }
                });
            } else {
                // Request the permission directly
                requestPermission();
            }
        }

        return result;
    }

    /**
     * Request storage access from the user.
     */
    final void requestPermission() {
        // Remember the request (checked in resume)
        mRequestingPermissions = true;
        // Request permission
        ActivityCompat.requestPermissions(
                DCCore.getInstance().getActivity(),
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                19054);
    }
}
