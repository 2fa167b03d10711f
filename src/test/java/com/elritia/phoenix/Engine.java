/*
 * Records each call the program makes to the game's native methods as a line of text, so tests can
 * check what reached the engine and in what order. The nested shadows turn DCCore and DCApp native
 * methods into call entries once a test class lists them in its Robolectric config, and test
 * classes add their own shadows the same way. Tests clear calls before each run and then read it
 * directly or through count.
 */
package com.elritia.phoenix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine's part in the tests: shadows of the modules' private native methods record each call
 * that reaches the game, as "name arg arg...". A test that needs an answer shadows the method itself.
 */
public final class Engine
{
    /**
     * Shared by every shadow and test. The synchronized wrapper lets callbacks on other threads
     * add entries while the test reads, but any walk over the list must still hold its lock.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public static void call(String name, Object... args)
    {
        StringBuilder line = new StringBuilder(name);
        for (Object arg : args)
            line.append(' ').append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : arg);
        calls.add(line.toString());
    }

    /** How many recorded calls start with this text. */
    public static int count(String prefix)
    {
        // The stream walks the list, so it holds the lock the synchronized wrapper uses. Matching
        // is by prefix: "nativeProcessMe" counts every such call whatever its arguments.
        synchronized (calls)
        {
            return (int) calls.stream().filter(c -> c.startsWith(prefix)).count();
        }
    }

    @Implements(DCCore.class)
    public static class ShadowDCCore
    {
        @Implementation protected void nativeStart(int w, int h) { call("nativeStart", w, h); }
        @Implementation protected void nativeRestart(int w, int h) { call("nativeRestart", w, h); }
        @Implementation protected void nativeRebuild() { call("nativeRebuild"); }
        @Implementation protected void nativeUpdate() { call("nativeUpdate"); }
        @Implementation protected void nativeUpdateError() { call("nativeUpdateError"); }
        @Implementation protected void nativeBackPressed() { call("nativeBackPressed"); }
        @Implementation protected void nativePause() { call("nativePause"); }
        @Implementation protected void nativeResume() { call("nativeResume"); }
        @Implementation protected void nativeSetError(int code, String message) { call("nativeSetError", code, message); }
        @Implementation protected void nativeSetupBreakpad(String dir) { call("nativeSetupBreakpad", dir); }
        @Implementation protected void nativeLoadTimeSynchronicity(double a, double b, double c) { call("nativeLoadTimeSynchronicity", a, b, c); }
    }

    @Implements(DCApp.class)
    public static class ShadowDCApp
    {
        /**
         * The class prefix keeps this entry apart from the modules' own nativeInit lines.
         */
        @Implementation protected void nativeInit(String name, String version, String first, String pkg) { call("DCApp.nativeInit", name, version, first, pkg); }
        @Implementation protected void nativeSetAppAbnormalTerminateFlag(boolean value) { call("nativeSetAppAbnormalTerminateFlag", value); }
    }
}
