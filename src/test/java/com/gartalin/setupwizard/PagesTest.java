/*
 * Tests each middle page against the system state it writes. Screen scaling writes
 * persist.sys.hdmi.* properties, date and time write Settings.System and the clock, and the time
 * zone picker is sorted by offset. The location boxes write the secure and system settings, and
 * the last page provisions the device. Each test starts a fresh wizard with Wizard.start and walks
 * to its page with Wizard.goTo. The resolver field is the application's ContentResolver, the same
 * one the pages write through.
 */
package com.gartalin.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gartalin.setupwizard.util.GoogleLocationSettingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static View view(WizardFragment page, int id) {
        return page.getView().findViewById(id);
    }

    @Test
    public void seekBarsStoreTheOverscan() {
        ScreenScaling page = Wizard.goTo(Wizard.start(), ScreenScaling.class);
        // Without persist.sys.hdmi.res the resolution can't be changed.
        assertEquals(View.GONE, view(page, R.id.change_resolution).getVisibility());

        ((SeekBar) view(page, R.id.seekBar1)).setProgress(70);
        // The test expects 100 minus each bar's progress, joined by a comma: 70 gives 30, and 95
        // on the second bar gives 5, while the second part stays 0 until that bar moves.
        assertEquals("30,0", SystemProperties.get("persist.sys.hdmi.overscan"));
        ((SeekBar) view(page, R.id.seekBar2)).setProgress(95);
        assertEquals("30,5", SystemProperties.get("persist.sys.hdmi.overscan"));
    }

    /** Picks 1080p in the change button's list, which shows the 15-second confirmation. */
    private static AlertDialog changeTo1080(ScreenScaling page) {
        Wizard.click(view(page, R.id.change_resolution));
        // Item 1 of the resolution list is the one that writes 1920x1080.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Wizard.idle();
        // The new resolution is already written when the confirmation appears; OK keeps it, and
        // cancel or timeout puts the old one back.
        assertEquals("1920x1080", SystemProperties.get("persist.sys.hdmi.res"));
        // After the click, the latest dialog is the confirmation, not the list.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newResolutionIsKeptOnOkAndRestoredOnCancelOrTimeout() throws Exception {
        // The property is set before the start so the page's label has 720p to show.
        SystemProperties.set("persist.sys.hdmi.res", "1280x720");
        ActivityController<SetupWizardActivity> controller = Wizard.startController();
        ScreenScaling page = Wizard.goTo(controller.get(), ScreenScaling.class);
        TextView current = (TextView) view(page, R.id.current_resolution);
        assertEquals("720p", current.getText().toString());

        Wizard.click(changeTo1080(page).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("1920x1080", SystemProperties.get("persist.sys.hdmi.res"));
        assertEquals("1080p", current.getText().toString());

        // The property is reset to 720p so that cancelling has a different old value to restore.
        SystemProperties.set("persist.sys.hdmi.res", "1280x720");
        Wizard.click(changeTo1080(page).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("1280x720", SystemProperties.get("persist.sys.hdmi.res"));

        // Left alone, the count reaches 0 after 15 s and restores the old resolution.
        AlertDialog confirmation = changeTo1080(page);
        // Each pass sleeps 200 ms of real time and idles, which also moves the main looper's clock
        // on by a second. Whichever clock drives the count therefore passes 15 s well before the
        // 25 s cap.
        long end = System.currentTimeMillis() + 25000;
        while (confirmation.isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            Wizard.idle();
        }
        assertFalse(confirmation.isShowing());
        assertEquals("1280x720", SystemProperties.get("persist.sys.hdmi.res"));

        // The count stops when the wizard goes away during it.
        changeTo1080(page);
        // The activity is destroyed while the count runs, and the later idle passes only if the
        // count's pending work does not fail against the dead activity; nothing is asserted here.
        controller.pause().stop().destroy();
        Thread.sleep(1500);
        Wizard.idle();
    }

    @Test
    public void automaticTimeBoxWritesTheSettingAndLocksTheManualButtons() throws Exception {
        DateAndTime page = Wizard.goTo(Wizard.start(), DateAndTime.class);
        CheckBox auto = (CheckBox) view(page, R.id.data_time_auto_cb);
        // The automatic time box starts unchecked, with the manual buttons enabled.
        assertFalse(auto.isChecked());
        assertTrue(view(page, R.id.date_button).isEnabled());

        Wizard.click(auto);
        // Checking the box writes AUTO_TIME as 1 and disables both manual buttons; unchecking it
        // writes 0 and enables them again.
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.AUTO_TIME));
        assertFalse(view(page, R.id.date_button).isEnabled());
        assertFalse(view(page, R.id.time_button).isEnabled());

        Wizard.click(auto);
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.AUTO_TIME));
        assertTrue(view(page, R.id.time_button).isEnabled());
    }

    @Test
    public void pickedTimeAndDateGoToTheClock() {
        DateAndTime page = Wizard.goTo(Wizard.start(), DateAndTime.class);

        Wizard.click(view(page, R.id.time_button));
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(23, 58);
        Wizard.click(timePicker.getButton(Dialog.BUTTON_POSITIVE));
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 23);
        time.set(Calendar.MINUTE, 58);
        // Seconds and milliseconds are cleared because the picker only sets hours and minutes.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // The set time is read back through SystemClock.uptimeMillis, allowing 2 s for the time
        // that passes.
        assertEquals(time.getTimeInMillis(), SystemClock.uptimeMillis(), 2000);

        Wizard.click(view(page, R.id.date_button));
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(2030, Calendar.MAY, 17);
        Wizard.click(datePicker.getButton(Dialog.BUTTON_POSITIVE));
        Calendar date = Calendar.getInstance();
        // Only the date is changed here, so the expected value keeps the current time of day,
        // which the step above set to about 23:58.
        date.set(2030, Calendar.MAY, 17);
        assertEquals(date.getTimeInMillis(), SystemClock.uptimeMillis(), 5000);
    }

    /**
     * Gives a row's zone offset at the current time, found through the same lookup the page uses.
     */
    private static int offset(ListView list, int row) {
        return ZonePicker.obtainTimeZoneFromItem(list.getItemAtPosition(row))
                .getOffset(System.currentTimeMillis());
    }

    @Test
    public void pickedTimeZoneBecomesTheSystemZone() {
        DateAndTime page = Wizard.goTo(Wizard.start(), DateAndTime.class);

        Wizard.click(view(page, R.id.time_zone_button));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.list);
        // Rows run from the westernmost zone to the easternmost.
        for (int i = 1; i < list.getCount(); i++) {
            // Offsets that never decrease show that the picker is sorted by offset rather than by
            // name.
            assertTrue(offset(list, i - 1) <= offset(list, i));
        }
        // This searches the rows one by one; if Asia/Tokyo were missing, it would run past the end
        // and throw.
        int tokyo = 0;
        while (!ZonePicker.obtainTimeZoneFromItem(list.getItemAtPosition(tokyo)).getID()
                .equals("Asia/Tokyo")) {
            tokyo++;
        }
        // The click passes no view and uses the row position as its id.
        list.performItemClick(null, tokyo, tokyo);
        Wizard.idle();

        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        // The label shows the zone's long display name in the default locale.
        assertEquals(TimeZone.getTimeZone("Asia/Tokyo").getDisplayName(),
                ((TextView) view(page, R.id.time_zone_text_select)).getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void locationBoxesWriteTheirSettingsAndReadThemBack() {
        UseMyLocation page = Wizard.goTo(Wizard.start(), UseMyLocation.class);
        CheckBox network = (CheckBox) view(page, R.id.agree_use_location_network);
        CheckBox search = (CheckBox) view(page, R.id.agree_use_location_search);
        assertFalse(search.isChecked());
        // The network box starts from whatever the provider setting holds, so the test records it
        // and expects it flipped.
        boolean networkWas = network.isChecked();

        Wizard.click(network);
        Wizard.click(search);
        assertEquals(!networkWas, Settings.Secure.isLocationProviderEnabled(resolver,
                LocationManager.NETWORK_PROVIDER));
        // Checking the search box writes 1 to the services setting, which started unset and so
        // showed unchecked.
        assertEquals(1, GoogleLocationSettingHelper.getUseLocationForServices(
                RuntimeEnvironment.getApplication()));

        // A new start of the wizard reads both back.
        page = Wizard.goTo(Wizard.start(), UseMyLocation.class);
        assertEquals(!networkWas, ((CheckBox) view(page, R.id.agree_use_location_network)).isChecked());
        assertTrue(((CheckBox) view(page, R.id.agree_use_location_search)).isChecked());
        // Unchecking the search box on the new start writes 0.
        Wizard.click(view(page, R.id.agree_use_location_search));
        assertEquals(0, GoogleLocationSettingHelper.getUseLocationForServices(
                RuntimeEnvironment.getApplication()));
    }

    @Test
    public void finishProvisionsTheDeviceAndClosesTheWizard() throws Exception {
        // show_wizard is preset to 1 so that the box starts checked and unchecking it can be seen
        // to write 0.
        Settings.System.putInt(resolver, "show_wizard", 1);
        SetupWizardActivity activity = Wizard.start();
        Thankyou page = Wizard.goTo(activity, Thankyou.class);
        CheckBox showWizard = (CheckBox) view(page, R.id.restart_in_nextboot);
        assertTrue(showWizard.isChecked());
        Wizard.click(showWizard);
        assertEquals(0, Settings.System.getInt(resolver, "show_wizard"));
        // On the last step the shared next button reads Finish.
        assertEquals("Finish", ((TextView) activity.findViewById(R.id.next_button)).getText().toString());

        Wizard.next(activity);
        Wizard.idle();

        assertEquals(1, Settings.Secure.getInt(resolver, Settings.Global.DEVICE_PROVISIONED));
        // Finishing marks the device provisioned, disables the wizard's own activity component and
        // finishes the activity.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                activity.getPackageManager().getComponentEnabledSetting(
                        new ComponentName(activity, SetupWizardActivity.class)));
        assertTrue(activity.isFinishing());
    }
}
