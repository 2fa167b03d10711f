/*
 * Runs the whole start once and prints what the program built, with no assertions. The stub
 * billing service is registered for the Play Store's bind intent first, so any bind the program
 * makes for that intent gets its binder. After the launch, it prints the modules that already
 * exist before any frame. It then gives the surface and ten frames, with a pause between them,
 * before printing the remaining modules and their states. The shadows named in @Config stand in
 * for the engine, whose calls are printed last.
 */
package com.elritia.phoenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start (README): launches ChampMan17 under Robolectric from the real manifest, does the
 * host's part (the Play Store's billing service) and the GL thread's part (surface, frames), and
 * prints what the program did. Run on its own: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Engine.ShadowDCCore.class, Engine.ShadowDCApp.class })
public class Start
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // This must come before Program.launch, so that a bind made for this intent during the
        // launch already resolves to the stub.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
            new ComponentName("com.android.vending", InAppBillingService.class.getName()),
            Robolectric.setupService(InAppBillingService.class).onBind(null));

        Program program = Program.launch();
        DCCore core = Program.core();
        print("application", program.activity.getApplication().getClass().getName());
        print("activity", program.activity.getClass().getName());
        print("core", core.getClass().getName());
        // These modules are read straight after the launch, before any surface or frame.
        print("early modules", core.getDMAdvertising(), core.mDCTracking, GetSocialManager.getInstance(), core.getDCLicensing(), core.getDMSocialServices());

        program.surface(1920, 1080).frames(5);
        // The pause gives work that other threads started during the first frames time to finish;
        // the next frames then run what it posted to the UI thread.
        Thread.sleep(500);
        program.frames(5);
        print("modules", core.getDCFile(), core.getDCAppRate(), core.getDCInput(), core.getDCPlatform(), core.getDCApp(),
            core.getDCReachability(), core.getDCHttpManager(), core.getDCAudio(), core.getDMNotifications());
        print("screen", core.getScreenWidth() + "x" + core.getScreenHeight() + ", orientation " + core.getDCPlatform().getOrientation());
        print("app", core.getDCApp().getAppName() + " " + core.getDCApp().getCurrentVersion() + " (" + core.getDCApp().getPackageName() + ")");
        print("licence state", core.getDCLicensing().getLicensingState());
        print("OBB download state", OBBFileDownloader.getInstance().getOBBDownloadState());
        // m_state is declared on DDStore, so the field is looked up there and read from the
        // DDStoreGoogle instance.
        print("store state flags", Program.get(DDStore.class, "m_state", DDStoreGoogle.getInstance()));
        print("ad providers", Program.get(DMAdvertising.class, "mProviders", core.getDMAdvertising()));
        print("reachable", core.getDCReachability().isReachable());
        print("Play Games supported", ((DMSocialServicesGoogle) core.getDMSocialServices()).isScoringSupported());
        print("Facebook signed in", FacebookManager.getInstance().isSignedIn());
        print("engine calls", Engine.calls);
    }

    private static void print(String what, Object... values)
    {
        StringBuilder line = new StringBuilder(what + ":");
        for (Object value : values)
            line.append(' ').append(value == null ? "null" : value.getClass().getName().startsWith("com.elritia") ? value.getClass().getSimpleName() : value);
        System.out.println(line);
    }
}
