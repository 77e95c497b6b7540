/*
 * Gives access to Android system properties through reflection on android.os.SystemProperties,
 * held in one instance created when the class loads. The constructor looks up the get, set and
 * getInt methods once. If the lookup fails, those references stay null and later calls go to their
 * exception paths. get and getInt then return the caller's default, and getBoolean parses the
 * string from get, accepting only "true" or "false".
 */
package com.zenvarel.jcas.dtvcommon;

import com.zenvarel.jcas.dtvcommon.log.DtvLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemProperties {

    /**
     * Logs verbose traces of every read and write, and warnings on failure.
     */
    private static final DtvLogger Log = new DtvLogger("SystemProperties");

    /**
     * Null when the reflective lookup failed in the constructor.
     */
    private final Method mGetMethod;
    private final Method mSetMethod;
    private final Method mGetIntMethod;
    private final Class mClassType;
    private static final String STRING_TRUE = "true";
    private static final String STRING_FALSE = "false";

    /**
     * Created eagerly, so the reflective lookup runs once, when the class is first loaded.
     */
    private static final SystemProperties mOurInstance = new SystemProperties();

    public static SystemProperties getInstance() {
        return mOurInstance;
    }

    private SystemProperties() {
        Class classType = null;
        Method getMethod = null;
        Method setMethod = null;
        Method getIntMethod = null;
        try {
            // The class is loaded by name because it is not part of the public SDK surface.
            classType = Class.forName("android.os.SystemProperties");
            if (classType != null) {
                getMethod = classType.getDeclaredMethod("get", String.class, String.class);
                setMethod = classType.getDeclaredMethod("set", String.class, String.class);
                getIntMethod = classType.getDeclaredMethod("getInt", String.class, int.class);
            }
            Log.v("constructor, init succeeded");
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
            Log.w("constructor, init failed getting methods: %s", e.getMessage());
        } finally {
            mClassType = classType;
            mGetMethod = getMethod;
            mSetMethod = setMethod;
            mGetIntMethod = getIntMethod;
        }
    }

    /**
     * Matching is exact and case-sensitive. "TRUE", "1" and an empty string all give null after a
     * warning.
     */
    private static Boolean stringToBoolean(String string) {
        Boolean ret = null;
        if (string != null) {
            if (string.equals(STRING_TRUE)) {
                ret = true;
            } else if (string.equals(STRING_FALSE)) {
                ret = false;
            } else {
                Log.w("stringToBoolean, string:'%s' should be:'%s' or '%s'", string, STRING_TRUE, STRING_FALSE);
            }
        } else {
            Log.w("stringToBoolean, string should not be null");
        }
        return ret;
    }

    /**
     * The static method ignores the receiver argument. Any exception, including a null method
     * reference after a failed lookup, returns defaultValue.
     */
    public String get(String key, String defaultValue) {
        String value = defaultValue;
        try {
            value = (String) mGetMethod.invoke(mClassType, key, defaultValue);
        } catch (Exception e) {
            Log.w("get, key:%s, value:'%s', def:'%s', invoking get method failed:%s", key, value, defaultValue, e.getMessage());
        }
        Log.v("get, key:'%s', def:'%s', value:'%s'", key, defaultValue, value);
        return value;
    }

    public String get(String key) {
        return get(key, "");
    }

    /**
     * Only the three listed reflection exceptions are caught and logged; other exceptions pass to
     * the caller.
     */
    public void set(String keyRequested, String value) {
        try {
            mSetMethod.invoke(mClassType, keyRequested, value);
            Log.v("set, key :%s, successfully set value:'%s'", keyRequested, value);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.w("set, key :%s, value:'%s', invoking set method failed:%s", keyRequested, value, e.getMessage());
        }
    }

    /**
     * Unlike set, a failed lookup returns the default.
     */
    public int getInt(String key, int defaultValue) {
        int value = defaultValue;
        try {
            // The reflected call returns a boxed Integer, which is unboxed here. A null method
            // reference is caught as a NullPointerException and gives the default.
            value = (Integer) mGetIntMethod.invoke(mClassType, key, defaultValue);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | NullPointerException e) {
            Log.w("getInt, failed invoking get method: %s", e);
        }
        Log.v("getInt, key:%s, def:'%d', value:'%d'", key, defaultValue, value);
        return value;
    }

    /**
     * Reads through get with an empty default, so an unset key gives "", which parses to null and
     * leaves defaultValue. For example, "false" returns false, while "yes" returns defaultValue.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        boolean retB = defaultValue;
        Boolean valueB = stringToBoolean(get(key));
        if (valueB != null) {
            retB = valueB;
        }
        Log.v("getBoolean, key:'%s', def:'%s', value:'%s'", key, Boolean.toString(defaultValue), Boolean.toString(retB));
        return retB;
    }
}
