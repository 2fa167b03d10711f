/*
 * Drives the started program under Robolectric to check the licence check's retries, the
 * registration of expansion (OBB) files and the storage permission flow. Shadows replace the
 * native methods of DCCoreGoogle, DCFile, DCLicensing and DCLicensingGoogle so that each call into
 * the engine is recorded through Engine.call, and the tests assert on those recorded calls and on
 * DCHttpManager.requestConnect. Engine.calls and the shadow's key are static, so clear resets both
 * before every test. The helpers write expansion versions into the manifest meta-data and create
 * empty OBB files; tests that expect the files to be found at start create them before
 * Program.started.
 */
package com.elritia.phoenix;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/** Licence check, expansion (OBB) files, and the storage permission. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Engine.ShadowDCCore.class, Engine.ShadowDCApp.class, LicenceObbTest.ShadowDCCoreGoogle.class, LicenceObbTest.ShadowDCFile.class,
        LicenceObbTest.ShadowDCLicensing.class, LicenceObbTest.ShadowDCLicensingGoogle.class })
public class LicenceObbTest
{
    // Extends the shared core shadow so every download-progress report is recorded with all five
    // arguments, which the tests match as text, for example state 20 with 0 of 1 done, speed 0.0
    // and time 0.
    @Implements(DCCoreGoogle.class)
    public static class ShadowDCCoreGoogle extends Engine.ShadowDCCore
    {
        @Implementation protected void nativeUpdateDownload(int state, long current, long total, float speed, long time) { Engine.call("nativeUpdateDownload", state, current, total, speed, time); }
    }

    // Records each pack file handed to the engine together with its check flag; every expansion
    // file in these tests is expected with false.
    @Implements(DCFile.class)
    public static class ShadowDCFile
    {
        @Implementation protected void nativeRegisterPackFile(String name, boolean check) { Engine.call("nativeRegisterPackFile", name, check); }
    }

    /** The engine records each answer and, as for any refusal, does not call it licensed (2). */
    @Implements(DCLicensing.class)
    public static class ShadowDCLicensing
    {
        /**
         * The answer is recorded as response then error, which is why the expected text reads
         * "nativePlip 561 1".
         */
        @Implementation protected int nativePlip(int response, int error) { Engine.call("nativePlip", response, error); return 0; }
    }

    /** The engine's key: null, or a real RSA public key made by the test. */
    @Implements(DCLicensingGoogle.class)
    public static class ShadowDCLicensingGoogle extends ShadowDCLicensing
    {
        /**
         * Static so a test can set it before the program starts; clear puts it back to null, which
         * noKeyIsABadPublicKey depends on.
         */
        static String sKey;
        @Implementation protected String getGoogleValue() { return sKey; }
    }

    // Used to grant permissions, read the package name and inspect or clear the services the
    // program starts.
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void clear()
    {
        // Without this, recorded calls from earlier tests would add to every count.
        Engine.calls.clear();
        ShadowDCLicensingGoogle.sKey = null;
    }

    // The first refusal arrives at start. After 4999 ms there is still only one; the loop then
    // advances 25 s more, to 29999 ms in all. Unlimited retries every 5 s would give six answers
    // (at 0, 5, 10, 15, 20 and 25 s), but exactly five are expected, so the retries stop after the
    // fifth answer and requestConnect falls from 5 to 0.
    @Test
    public void refusedLicenceIsRetriedEvery5SecondsThenNotLicensed() throws Exception
    {
        ShadowDCLicensingGoogle.sKey = publicKey();
        Program program = Program.started();
        // The policy's NOT_LICENSED (0x231) and the server's refusal (1)
        assertEquals(1, Engine.count("nativePlip 561 1"));
        assertEquals(5, DCHttpManager.requestConnect());

        // One millisecond short of the interval, so the single answer shows that no retry has
        // happened yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        program.frames(1);
        assertEquals(1, Engine.count("nativePlip"));
        for (int i = 0; i < 5; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            program.frames(1);
        }
        assertEquals(5, Engine.count("nativePlip 561 1"));
        assertEquals(0, DCHttpManager.requestConnect());
    }

    // With no key the check never produces an answer, even after 5 s, and requestConnect is
    // expected to read 6 rather than the 5 seen with a valid key.
    @Test
    public void noKeyIsABadPublicKey()
    {
        Program program = Program.started();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        program.frames(1);
        assertEquals(6, DCHttpManager.requestConnect());
        assertEquals(0, Engine.count("nativePlip"));
    }

    // Both files exist and read access is granted before start, so the download state is 5 at
    // once, both paths are registered without checking, the normal update runs and no download
    // progress is reported.
    @Test
    public void presentExpansionFilesAreRegistered() throws IOException
    {
        obbVersions(3, 2);
        String main = obb("main", 3), patch = obb("patch", 2);
        shadowOf(mApp).grantPermissions(READ_EXTERNAL_STORAGE);
        Program.started();
        assertEquals(5, OBBFileDownloader.getInstance().getOBBDownloadState());
        assertEquals(1, Engine.count("nativeRegisterPackFile " + main + " false"));
        assertEquals(1, Engine.count("nativeRegisterPackFile " + patch + " false"));
        assertTrue(Engine.calls.contains("nativeUpdate"));
        assertEquals(0, Engine.count("nativeUpdateDownload"));
    }

    @Test
    public void missingExpansionFilesAskForStorageThenTheDownloadFailsUnlicensed() throws Exception
    {
        // A main file of version 3 is expected but never created; patch version 0 goes with no
        // patch file at all.
        obbVersions(3, 0);
        ShadowDCLicensingGoogle.sKey = publicKey();
        FileDownloaderService service = hostService();
        Program program = Program.started();
        // With the file missing, start asks for storage under code 32496 and reports download
        // state 20 with 0 of 1 done.
        assertEquals(32496, shadowOf(program.activity).getLastRequestedPermission().requestCode);
        assertEquals(1, Engine.count("nativeUpdateDownload 20 0 1 0.0 0"));

        // Clearing first makes getNextStartedService return the service started by the grant
        // rather than an earlier one.
        shadowOf(mApp).clearStartedServices();
        shadowOf(mApp).grantPermissions(WRITE_EXTERNAL_STORAGE);
        program.activity.onRequestPermissionsResult(32496, new String[] { WRITE_EXTERNAL_STORAGE }, new int[] { PERMISSION_GRANTED });
        Intent started = shadowOf(mApp).getNextStartedService();
        // Robolectric runs no started service, so the intent is handed to the service built by
        // hostService directly.
        service.onStartCommand(started, 0, 1);
        Program.idle();
        program.frames(1);
        // The download cannot go on while the licence is refused: the state becomes 15 and the
        // normal update stays off.
        assertEquals(1, Engine.count("nativeUpdateDownload 15 0 1 0.0 0"));
        assertFalse(Engine.calls.contains("nativeUpdate"));

        // The library's alarm restarts the service with the same notification intent
        shadowOf(mApp).clearStartedServices();
        // The same intent the program started is replayed through the receiver, which must start
        // the downloader service again.
        new FileDownloaderAlarmReceiver().onReceive(mApp, started);
        Intent restarted = shadowOf(mApp).getNextStartedService();
        assertEquals(FileDownloaderService.class.getName(), restarted.getComponent().getClassName());
        assertNotNull(restarted.getParcelableExtra("EPI"));
    }

    @Test
    public void storageRefusedRaisesErrorUntilGrantedThenFilesAreRegistered() throws IOException
    {
        obbVersions(3, 2);
        String main = obb("main", 3), patch = obb("patch", 2);
        Program program = Program.started();
        assertEquals(19054, shadowOf(program.activity).getLastRequestedPermission().requestCode);
        // The refusal goes through answer, so the activity pauses and resumes around it as it
        // would under the prompt.
        answer(program, 19054, READ_EXTERNAL_STORAGE, PERMISSION_DENIED);
        program.frames(1);
        // The error carries code 1 and an empty message, hence the trailing space in the expected
        // text.
        assertEquals(1, Engine.count("nativeSetError 1 "));
        assertTrue(Engine.calls.contains("nativeUpdateError"));

        // Back in the game later, it asks again, now after the rationale dialog, whose OK asks
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        // The rationale flag is set first, so the pause and resume show the dialog instead of
        // asking straight away.
        program.controller.pause().resume();
        // Kept so that assertNotSame below proves the dialog's OK made a new request instead of
        // leaving the old one.
        Object asked = shadowOf(program.activity).getLastRequestedPermission();
        View ok = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
        Program.idle();
        assertNotSame(asked, shadowOf(program.activity).getLastRequestedPermission());
        assertEquals(19054, shadowOf(program.activity).getLastRequestedPermission().requestCode);

        shadowOf(mApp).grantPermissions(READ_EXTERNAL_STORAGE);
        // Clearing here makes the checks below see only what follows the grant.
        Engine.calls.clear();
        answer(program, 19054, READ_EXTERNAL_STORAGE, PERMISSION_GRANTED);
        program.frames(1);
        assertTrue(Engine.calls.contains("nativeUpdate"));
        assertEquals(1, Engine.count("nativeRegisterPackFile " + main + " false"));
        assertEquals(1, Engine.count("nativeRegisterPackFile " + patch + " false"));
    }

    // The resume happens before the files exist, so registration can only come from the completion
    // callback that follows.
    @Test
    public void aDownloadCompletingAfterAResumeRegistersTheFiles() throws IOException
    {
        obbVersions(3, 2);
        shadowOf(mApp).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        hostService();
        Program program = Program.started();
        program.controller.pause().resume();

        // The downloader writes the files and reports the download complete
        String main = obb("main", 3), patch = obb("patch", 2);
        // State 5 is the same value the present-files test sees at start, and here it alone
        // triggers the registration.
        OBBFileDownloader.getInstance().onDownloadStateChanged(5);
        assertEquals(1, Engine.count("nativeRegisterPackFile " + main + " false"));
        assertEquals(1, Engine.count("nativeRegisterPackFile " + patch + " false"));
    }

    // A fresh 2048-bit RSA pair is made on every call, and its public key's standard encoding is
    // returned as Base64 text, so the licence check gets a key it can parse.
    private static String publicKey() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
    }

    /** The manifest's meta-data, as a build with expansion files would have it. */
    private void obbVersions(int main, int patch)
    {
        // The program reads this meta-data when it starts, so tests call this before
        // Program.started.
        Bundle metaData = Program.metaData();
        metaData.putInt("com.elritia.phoenix.MAIN_OBB_LAST_VERSION_CODE", main);
        metaData.putInt("com.elritia.phoenix.PATCH_OBB_LAST_VERSION_CODE", patch);
    }

    // Creates an empty file at <external
    // storage>/Android/obb/<package>/<kind>.<version>.<package>.obb, for example
    // main.3.<package>.obb, and returns the path that the registration call is matched against.
    private String obb(String kind, int version) throws IOException
    {
        String pkg = mApp.getPackageName();
        File file = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/" + kind + "." + version + "." + pkg + ".obb");
        // The parent directory is made first because createNewFile throws when the directory is
        // missing.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file.getPath();
    }

    /** The host's part for a download service: Robolectric binds to it but runs no started service. */
    private FileDownloaderService hostService()
    {
        // The created service's binder is registered for the service intent, so a bindService from
        // the program connects to this instance, and the test can later feed it a start by hand.
        FileDownloaderService service = Robolectric.buildService(FileDownloaderService.class).create().get();
        Intent intent = new Intent(mApp, FileDownloaderService.class);
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** The host's part for a permission prompt: the activity pauses under it and resumes after the answer. */
    private static void answer(Program program, int requestCode, String permission, int result)
    {
        // The pause comes first and the resume after the result, because the program re-checks the
        // permission when it resumes.
        program.controller.pause();
        program.activity.onRequestPermissionsResult(requestCode, new String[] { permission }, new int[] { result });
        program.controller.resume();
    }
}
