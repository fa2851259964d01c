package com.quariria.vck.alive.util;

import android.app.Service;
import android.util.Log;

/**
 * @desc 日志工具, logs through android.util.Log
 */
public class ActionLogger {

    /**
     * Tag of the calls that pass none; bindContext sets it to the app's package name.
     */
    private static String defaultTag = "AliveKeeper";

    public static void bindContext(Service service) {
        defaultTag = service.getPackageName();
    }

    /**
     * The tag is a String as given, a class's simple name, or the simple name of an object's
     * class.
     */
    public static void debug(Object tag, String msg) {
        Log.d(tagOf(tag), String.valueOf(msg));
    }

    public static void error(Object tag, String msg) {
        Log.e(tagOf(tag), String.valueOf(msg));
    }

    public static void debug(String msg) {
        debug(defaultTag, msg);
    }

    public static void error(String msg) {
        error(defaultTag, msg);
    }

    public static void logDebug(String tag, String msg) {
        debug(tag, msg);
    }

    public static void logError(String tag, String msg) {
        error(tag, msg);
    }

    private static String tagOf(Object tag) {
        if (tag instanceof String) {
            return (String) tag;
        }
        Class<?> clazz = tag instanceof Class ? (Class<?>) tag : tag.getClass();
        return clazz.getSimpleName();
    }
}
