/*
 * Brings the game up the way a fresh process would, and then drives the renderer in place of the
 * GL thread. launch() first uses reflection to write the values in PROCESS_STATE into the
 * program's static fields. It then builds the activity through Robolectric and reads the renderer
 * out of the activity's GLSurfaceView. surface() and frames() call that renderer on the test
 * thread with the GL proxy, and after each step they idle the main looper so the UI work it posted
 * runs before the test looks. The calls must come in the order launch, surface, frames; started()
 * bundles that order. The static reflection helpers turn a missing or renamed field into an
 * AssertionError, so the test fails at once.
 */
package com.elritia.phoenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;

import com.quanenia.champman17.ChampMan17;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part around the real program: launches ChampMan17 as Android would, from the real
 * manifest, and does the GL thread's part (the renderer's surface and frames) with a GL that
 * draws nothing. It holds no logic of the program.
 */
public final class Program
{
    /** A GL10 that does nothing: under Robolectric nothing draws. */
    static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
        (proxy, method, args) -> method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);

    /** The program's static state, as a new process starts with it: class, field, value. */
    private static final Object[][] PROCESS_STATE = {
        { "com.elritia.phoenix.DCCore", "sInstance", null }, { "com.elritia.phoenix.FacebookManager", "sInstance", null },
        { "com.elritia.phoenix.GetSocialManager", "sInstance", null }, { "com.elritia.phoenix.DDStoreGoogle", "s_instance", null },
        { "com.elritia.phoenix.OBBFileDownloader", "sInstance", null }, { "com.elritia.phoenix.GoogleRemoteNotifications", "sInstance", null },
        { "im.getsocial.sdk.core.GetSocial", "sInstance", null }, { "com.elritia.phoenix.PhoenixView", "sFocused", true },
        { "com.elritia.phoenix.PhoenixView", "sDrawFrame", false }, { "com.elritia.phoenix.PhoenixView", "sPaused", true },
        { "com.elritia.phoenix.PhoenixView", "sResetTimer", false } };

    public final ActivityController<ChampMan17> controller;
    public final ChampMan17 activity;
    /**
     * The renderer the activity handed to its GLSurfaceView, kept so the test can call it
     * directly.
     */
    private final GLSurfaceView.Renderer mRenderer;

    private Program()
    {
        // setup() runs the activity through create, start, postCreate, resume and visible, so the
        // views exist when the constructor reads the renderer below.
        controller = Robolectric.buildActivity(ChampMan17.class).setup();
        activity = controller.get();
        // The field is looked up on GLSurfaceView itself because getDeclaredField finds no
        // inherited fields, and the view may be a subclass.
        mRenderer = (GLSurfaceView.Renderer) get(GLSurfaceView.class, "mRenderer", view());
    }

    /** Starts the program as a new process would. */
    public static Program launch()
    {
        // The statics are reset before the activity is built, because static fields survive
        // between tests that share a classloader, and the launch would otherwise find an earlier
        // test's singletons and flags.
        for (Object[] state : PROCESS_STATE)
            set((String) state[0], (String) state[1], state[2]);
        return new Program();
    }

    /** The GL thread's part: the surface is created and changed to this size. */
    public Program surface(int width, int height)
    {
        // No EGLConfig exists here, so null is passed for it.
        mRenderer.onSurfaceCreated(GL, null);
        mRenderer.onSurfaceChanged(GL, width, height);
        // Idling once after both calls lets the UI-thread work the renderer posted run before the
        // caller checks anything.
        idle();
        return this;
    }

    /** The GL thread's part: n frames, each followed by the UI thread's queued work. */
    public Program frames(int n)
    {
        for (int i = 0; i < n; i++)
        {
            mRenderer.onDrawFrame(GL);
            idle();
        }
        return this;
    }

    /** Launched, surface at a landscape size, and a first frame drawn. */
    public static Program started()
    {
        return launch().surface(1920, 1080).frames(1);
    }

    public static void idle()
    {
        // Runs the tasks on the main looper that are due now; delayed tasks wait until the clock
        // passes their time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The UI thread's queued work, run until the condition holds or 5 s have passed. */
    public static void await(BooleanSupplier condition) throws InterruptedException
    {
        // This polls and never fails. If the condition is already true, nothing runs; if 5000 ms
        // pass, it simply returns, so the caller must check the condition itself.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
        {
            idle();
            // The short sleep gives other threads time to post work between idles.
            Thread.sleep(10);
        }
    }

    /** The host's part: Google Play services is installed on the device. */
    public static void installPlayServices()
    {
        // Only the package name is set, which is enough for the package manager to report the
        // package as installed.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    /** The manifest's meta-data as the package manager hands it to the next launch, for a test to change. */
    public static Bundle metaData()
    {
        Application app = RuntimeEnvironment.getApplication();
        // getInternalMutablePackageInfo gives the PackageInfo the shadow keeps, not a copy, so
        // changing this bundle changes what the next launch reads from its manifest meta-data.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    public static DCCore core()
    {
        return DCCore.getInstance();
    }

    private GLSurfaceView view()
    {
        // The GLSurfaceView is taken to be the first child of the content view; any other layout
        // makes this cast throw.
        return (GLSurfaceView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static Field field(Class<?> cls, String name)
    {
        try
        {
            // getDeclaredField also finds private fields, and setAccessible lets get and set below
            // use them.
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }
        catch (ReflectiveOperationException e)
        {
            // A checked reflection error becomes an AssertionError, so a field the code no longer
            // has fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }

    static Object get(Class<?> cls, String name, Object target)
    {
        try
        {
            // For a static field the target is null.
            return field(cls, name).get(target);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static void set(String className, String name, Object value)
    {
        try
        {
            // Class.forName initialises the class first, so its static initialisers run before
            // this value overwrites the field; the boxed Boolean values in PROCESS_STATE are
            // unboxed into boolean fields.
            field(Class.forName(className), name).set(null, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }
}
