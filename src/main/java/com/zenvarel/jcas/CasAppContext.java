/*
 * Supplies a process-wide Context, resolving it lazily on first request by reflectively calling
 * the framework's ActivityThread.currentApplication() and caching it in a static field; lookup
 * failures are logged and yield null.
 */
package com.zenvarel.jcas;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CasAppContext {
    private static Context sAppContext;
    private static final String TAG = CasAppContext.class.getSimpleName();

    public static Context getAppContext() {
        // A null from the reflective lookup leaves the field null, so later calls retry the lookup
        // instead of reusing a failure.
        if (sAppContext != null) {
            return sAppContext;
        }

        sAppContext = getAppByReflect();
        return sAppContext;
    }


    // Obtains the current Application through the hidden ActivityThread.currentApplication().
    private static Application getAppByReflect() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentApplication = activityThreadClass.getMethod("currentApplication");
            currentApplication.setAccessible(true);
            // The null receiver makes this a static call, and the null array means it takes no
            // arguments.
            Object result = currentApplication.invoke(null, (Object[]) null);
            Log.i(TAG, "getAppByReflect success, app: " + result);
            return (Application) result;
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "getAppByReflect failed, ClassNotFoundException: ");
            if (e != null) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }

        } catch (NoSuchMethodException e) {
            Log.w(TAG, "getAppByReflect failed, NoSuchMethodException: ");
            if (e != null) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        } catch (IllegalAccessException e) {
            Log.w(TAG, "getAppByReflect failed, IllegalAccessException: ");
            if (e != null) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        } catch (InvocationTargetException e) {
            Log.w(TAG, "getAppByReflect failed, InvocationTargetException: ");
            if (e != null) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
        // Reached only when one of the four caught exceptions occurred.
        return null;
    }
}
