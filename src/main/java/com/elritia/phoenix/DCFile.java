package com.elritia.phoenix;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;

/**
 * Handles package files
 */
public class DCFile {
    /*
      Set once the extra pack files have been registered.
      Subclasses may clear it again when registration could not complete.
    */
    protected boolean mExtraPackFilesInitialised = false;

    /**
     * Constructor
     */
    public DCFile() {
        // Init native systems
        nativeInit(DCCore.getInstance().getApplication().getAssets());

        try {
            // Set apk path
            PhoenixApplication app = DCCore.getInstance().getApplication();
            String packageName = app.getPackageName();
            ApplicationInfo appInfo = app.getPackageManager()
                    .getApplicationInfo(packageName, 0);
            nativeSetAssetPath(appInfo.sourceDir);

            // Set storage path
            String storagePath = appInfo.dataDir + "/save";
            try {
                //noinspection ResultOfMethodCallIgnored
                (new File(storagePath)).mkdir();
            } catch (Exception e) {
                // Do nothing
            }

            registerPackFiles();

            nativeSetStoragePath(storagePath);
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Callback after the activity resumes
     */
    public void resume(Activity activity) {
        // Override in subclasses
    }

    /**
     * Have the extra pack files been registered?
     * @return true if registerExtraPackFiles has successfully completed. False otherwise.
     */
    public boolean isExtraPackFilesInitialised() {
        return mExtraPackFilesInitialised;
    }
    public void registerPackFiles() {
        // unregister any previously registered pack files
        nativeUnregisterPackFiles();

        // register pack files
        registerExtraPackFiles();

        // core pack file
        nativeRegisterPackFile("packres-android_core.png", true);
    }

    public void registerExtraPackFiles() {
        mExtraPackFilesInitialised = true;
    }

    /**
     * Lists asset files, traversing the directory tree
     */
    public void listAssetFiles(long inListAssetFileCallback) {
        // Traverse
        listAssetFilesRecursive(inListAssetFileCallback, "",
                DCCore.getInstance().getApplication().getAssets());
    }

    /**
     * Recursive asset file tree traversal
     * @param inPath The path
     * @param inAssetManager The asset manager to use
     */
    private void listAssetFilesRecursive(
            long inListAssetFileCallback,
            String inPath,
            AssetManager inAssetManager) {
        try {
            String[] list = inAssetManager.list(inPath);
            if (list.length > 0) {
                // Recurse
                for (String file: list) {
                    if (inPath.isEmpty()) {
                        listAssetFilesRecursive(inListAssetFileCallback, file, inAssetManager);
                    } else {
                        listAssetFilesRecursive(inListAssetFileCallback, inPath + "/" + file,
                                inAssetManager);
                    }
                }
            } else {
                // It is a file, use the callback
                nativeAddFile(inListAssetFileCallback, inPath);
            }
        } catch (IOException e) {
            // Do nothing
        }
    }

    /**
     * Native initialisation
     * @param inAssetManager The asset manager
     */
    private native void nativeInit(AssetManager inAssetManager);

    /**
     * Native callback
     * @param inListAssetFileCallback Native callback
     */
    private native void nativeAddFile(long inListAssetFileCallback, String inPath);

    /**
     * Native asset path
     * @param inAssetPath Asset path
     */
    private native void nativeSetAssetPath(String inAssetPath);

    /**
     * Native storage path
     * @param inStoragePath Storage path
     */
    private native void nativeSetStoragePath(String inStoragePath);

    /**
     * Remove all pack files from native
     */
    private native void nativeUnregisterPackFiles();

    /**
     * Take a filename and add it to the native list of pack files
     * @param inFileName The pack file name
     * @param inCheckFile Native check flag
     */
    protected native void nativeRegisterPackFile(String inFileName, boolean inCheckFile);
}
