/*
 * Reads and writes the "use_location_for_services" integer in Settings.System through the
 * context's ContentResolver. The getter's default of 2 lets callers tell a setting that was never
 * written apart from an explicit off.
 */
package com.gartalin.setupwizard.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Keeps whether Google services may use the device's location, as a system setting.
 */
public final class GoogleLocationSettingHelper {
    private static final String USE_LOCATION_FOR_SERVICES = "use_location_for_services";

    private static final int USE_LOCATION_FOR_SERVICES_OFF = 0;

    private static final int USE_LOCATION_FOR_SERVICES_ON = 1;

    /** Returned while the user has never chosen. */
    private static final int USE_LOCATION_FOR_SERVICES_NOT_SET = 2;

    private GoogleLocationSettingHelper() {
    }

    /**
     * @return 1 when on, 0 when off, 2 when never set
     */
    public static int getUseLocationForServices(Context context) {
        // Settings.System.getInt returns the supplied default of 2 when the setting is absent or
        // is not a number.
        return Settings.System.getInt(context.getContentResolver(), USE_LOCATION_FOR_SERVICES,
                USE_LOCATION_FOR_SERVICES_NOT_SET);
    }

    public static void setUseLocationForServices(Context context, boolean use) {
        // This setter only ever writes 0 or 1, so it never stores the NOT_SET value itself.
        Settings.System.putInt(context.getContentResolver(), USE_LOCATION_FOR_SERVICES,
                use ? USE_LOCATION_FOR_SERVICES_ON : USE_LOCATION_FOR_SERVICES_OFF);
    }
}
