/*
 * Logging helpers for debugging. They check whether code runs on the main thread, report the
 * calling class and line, and dump stack frames. They can also log a long string one line at a
 * time, or log an object as pretty-printed JSON. All output goes through Log.d with either a given
 * tag or the fixed "debug" tag.
 */
package im.getsocial.sdk.core.util;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

@SuppressWarnings({"UnusedDeclaration", "SameParameterValue"})
public class DebugUtil {
    private static final String DEBUG_TAG = "debug";


    public static boolean isOnUiThread() {
        // Compares the main looper's thread with the current thread, so the answer holds for any
        // thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static void printCurrentClassAndLine() {
        // Frame 3 is read as the caller's location. Calling this method through an extra wrapper
        // method would report the wrong frame.
        Log.d(DEBUG_TAG, "executing in " + Thread.currentThread().getStackTrace()[3].getClassName() + " on line "
                + Thread.currentThread().getStackTrace()[3].getLineNumber());
    }

    public static void printCurrentClassAndLine(String tag) {
        Log.d(tag, "executing in " + Thread.currentThread().getStackTrace()[3].getClassName() + " on line "
                + Thread.currentThread().getStackTrace()[3].getLineNumber());
    }

    public static void printCurrentStack() {
        printCurrentStack(DEBUG_TAG, 20);
    }

    public static void printCurrentStack(String tag, int noOfLines) {
        //skip the first 5 stack frames
        printStackTrace(tag, Thread.currentThread().getStackTrace(), 5, noOfLines);
    }

    public static void printStackTrace(String tag, StackTraceElement[] stackTraceElements, int offset, int ends) {
        // Stops at whichever comes first, ends or the array length. If ends is at or below offset,
        // nothing is logged.
        for (int i = offset; i < ends && i < stackTraceElements.length; i++) {
            Log.d(tag, stackTraceElements[i].toString());
        }
    }


    public static void printLongStringWithLines(String tag, String string) {
        // log each line separately
        String[] lines = string.split("\n");

        for (String line : lines) {
            Log.d(tag, line);
        }
    }

    public static void printObject(String tag, Object object) {
        if (object == null) {
            Log.d(tag, "object is null");
        }
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // A JsonElement is logged with its own compact toString instead of being serialised again
        // by the pretty-printing Gson.
        if (object instanceof JsonElement) {
            Log.d(tag, object.toString());
        } else {
            Log.d(tag, gson.toJson(object));
        }
    }
}
