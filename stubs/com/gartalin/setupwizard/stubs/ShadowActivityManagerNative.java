/*
 * Stand-in for the system's activity manager (ActivityManagerNative.getDefault()), which the
 * Robolectric host answers with an empty proxy. This one keeps the system configuration: it starts
 * from the app's current one, hands out copies, and applies updateConfiguration's locale as the
 * default locale. Every other call answers as the empty proxy does.
 */
package com.gartalin.setupwizard.stubs;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.res.Configuration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Locale;

@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
public class ShadowActivityManagerNative {
    private static Configuration sConfiguration;

    private static final IActivityManager EMPTY =
            ReflectionHelpers.createNullProxy(IActivityManager.class);

    @Implementation
    protected static IActivityManager getDefault() {
        return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class<?>[] {IActivityManager.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getConfiguration":
                            return new Configuration(current());
                        case "updateConfiguration":
                            sConfiguration = new Configuration((Configuration) args[0]);
                            Locale.setDefault(sConfiguration.locale);
                            return true;
                        default:
                            return method.invoke(EMPTY, args);
                    }
                });
    }

    private static Configuration current() {
        if (sConfiguration == null) {
            sConfiguration = new Configuration(
                    RuntimeEnvironment.getApplication().getResources().getConfiguration());
        }
        return sConfiguration;
    }

    @Resetter
    public static void reset() {
        sConfiguration = null;
    }
}
