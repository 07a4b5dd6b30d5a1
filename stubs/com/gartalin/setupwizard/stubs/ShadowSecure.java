/*
 * Stand-in for the location providers setting of Settings.Secure as the older system kept it:
 * setLocationProviderEnabled adds or removes a provider in the comma-separated
 * LOCATION_PROVIDERS_ALLOWED value, and isLocationProviderEnabled reads it there. The Robolectric
 * host's SDK 35 makes the setter a no-op and asks an absent location service in the getter.
 */
package com.gartalin.setupwizard.stubs;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(value = Settings.Secure.class)
public class ShadowSecure extends ShadowSettings.ShadowSecure {

    @Implementation
    protected static void setLocationProviderEnabled(ContentResolver cr, String provider,
            boolean enabled) {
        List<String> allowed = new ArrayList<>();
        String value = Settings.Secure.getString(cr, Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (!TextUtils.isEmpty(value)) {
            allowed.addAll(Arrays.asList(value.split(",")));
        }
        allowed.remove(provider);
        if (enabled) {
            allowed.add(provider);
        }
        // Unlike the older platform method, which wrote a "+" or "-" prefixed provider for the
        // settings provider to apply, this stub rewrites the whole comma-separated list itself.
        Settings.Secure.putString(cr, Settings.Secure.LOCATION_PROVIDERS_ALLOWED,
                TextUtils.join(",", allowed));
    }

    @Implementation
    protected static boolean isLocationProviderEnabled(ContentResolver cr, String provider) {
        return TextUtils.delimitedStringContains(
                Settings.Secure.getString(cr, Settings.Secure.LOCATION_PROVIDERS_ALLOWED), ',',
                provider);
    }
}
