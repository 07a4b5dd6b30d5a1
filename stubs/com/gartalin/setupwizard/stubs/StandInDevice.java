/*
 * Stand-in for the device the wizard boots on, in the Robolectric host: an HDMI device with the
 * Google login package, a location feature and a "com.google" authenticator, so that every step
 * is offered, or a bare device that offers only what its properties ask for. boot() also starts the
 * wizard's process afresh, as a new start of the device would.
 */
package com.gartalin.setupwizard.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemProperties;

import com.gartalin.setupwizard.WizardManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

public final class StandInDevice {
    private StandInDevice() {
    }

    /** Call after setting the device's other properties, before starting the wizard. */
    public static void boot(boolean offerEveryStep) {
        if (offerEveryStep) {
            SystemProperties.set("ro.wmt.wizard.hdmi", "1");
            Context context = RuntimeEnvironment.getApplication();
            ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
            PackageInfo login = new PackageInfo();
            login.packageName = "com.google.android.gsf.login";
            packageManager.installPackage(login);
            packageManager.setSystemFeature(PackageManager.FEATURE_LOCATION, true);
            shadowOf(AccountManager.get(context)).addAuthenticator("com.google");
        }
        // A new process loads WizardManager again: no instance yet, and the removed steps read
        // from the property anew.
        ReflectionHelpers.setStaticField(WizardManager.class, "sManager", null);
        ReflectionHelpers.setStaticField(WizardManager.class, "sRemoveItems",
                SystemProperties.get("ro.wmt.ui.setupwizard_remove", ""));
    }
}
