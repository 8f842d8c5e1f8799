/*
 * Exposes an interface's methods as typed reads and writes on Android SharedPreferences through a
 * dynamic proxy. setContext must run before create, because getPreferences reads the static
 * context to open a private preferences file named after the interface's canonical name. Each
 * proxied call picks its behaviour from the method's return type. A SharedPreferences return hands
 * back the store itself. A void return writes the first argument and commits it. A boolean, float,
 * int, long or String return reads a value with a fallback default.
 */
package com.brisalio.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public abstract class Preferences {
    public static void setContext(Context context) {
        Preferences.context = context;
    }

    public static <T> T create(Class<T> preferenceInterface) {
        final SharedPreferences preferences = getPreferences(preferenceInterface);

        InvocationHandler preferenceInvocationHandler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // The first argument is the default (getters) or the value to store (setters);
                // an optional second argument overrides the method name as the preference key.
                String key = method.getName();
                Object defaultValue = null;
                // With no arguments the key is the method name and the default is null, so the
                // type's zero value is used. For example, count(5) reads key "count" with default
                // 5, and count(5, "other") reads key "other" with default 5.
                if (args == null) {
                    // No-argument calls pass a null array.
                } else if (args.length == 1) {
                    defaultValue = args[0];
                } else if (args.length == 2) {
                    defaultValue = args[0];
                    key = String.valueOf(args[1]);
                }

                Object returnObject = null;
                Class<?> returnType = method.getReturnType();

                if (returnType == SharedPreferences.class) {
                    return preferences;

                } else if (returnType == void.class || returnType == Void.class) {
                    // The stored type comes from the first declared parameter type, not from the
                    // runtime value, so a void method needs at least one parameter.
                    Class<?> argType = method.getParameterTypes()[0];
                    if (argType == boolean.class || argType == Boolean.class) {
                        // A null value is stored as the type's zero value (false, 0, 0L or "").
                        // Each write uses a fresh editor and commit, so it is written before the
                        // call returns.
                        preferences.edit().putBoolean(key, defaultValue == null ? false : ((Boolean)defaultValue)).commit();
                    } else if (argType == float.class || argType == Float.class) {
                        preferences.edit().putFloat(key, defaultValue == null ? 0.0f : ((Float)defaultValue)).commit();
                    } else if (argType == int.class || argType == Integer.class) {
                        preferences.edit().putInt(key, defaultValue == null ? 0 : ((Integer)defaultValue)).commit();
                    } else if (argType == long.class || argType == Long.class) {
                        preferences.edit().putLong(key, defaultValue == null ? 0L : ((Long)defaultValue)).commit();
                    } else if (argType == String.class) {
                        preferences.edit().putString(key, defaultValue == null ? "" : ((String)defaultValue)).commit();
                    } else {
                        // Unsupported parameter types throw before anything is written.
                        throw new UnsupportedOperationException("This argument type is unsupported for setting preferences: " + argType);
                    }

                } else if (returnType == boolean.class || returnType == Boolean.class) {
                    // The argument is cast to the wrapper of the return type, so a getter's
                    // default must have exactly that boxed type, or the cast throws
                    // ClassCastException.
                    returnObject = preferences.getBoolean(key, defaultValue == null ? false : ((Boolean)defaultValue));
                } else if (returnType == float.class || returnType == Float.class) {
                    returnObject = preferences.getFloat(key, defaultValue == null ? 0.0f : ((Float)defaultValue));
                } else if (returnType == int.class || returnType == Integer.class) {
                    returnObject = preferences.getInt(key, defaultValue == null ? 0 : ((Integer)defaultValue));
                } else if (returnType == long.class || returnType == Long.class) {
                    returnObject = preferences.getLong(key, defaultValue == null ? 0L : ((Long)defaultValue));
                } else if (returnType == String.class) {
                    returnObject = preferences.getString(key, defaultValue == null ? "" : ((String)defaultValue));
                } else {
                    throw new UnsupportedOperationException("This return type is unsupported for obtaining preferences: " + returnType);
                }

                return returnObject;
            }
        };
        // Each create call captures one SharedPreferences instance, which is shared by every
        // method of the returned proxy.
        return preferenceInterface.cast(Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class<?>[] { preferenceInterface }, preferenceInvocationHandler));
    }

    private static SharedPreferences getPreferences(Class<?> host) {
        // A context must already be set, since this dereferences the static field.
        return context.getSharedPreferences(host.getCanonicalName(), Context.MODE_PRIVATE);
    }

    /**
     * Shared by all create calls; it is written only by setContext.
     */
    public static Context context;
}
