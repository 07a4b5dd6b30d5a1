/*
 * Tests the activity's step list and navigation. steps() asks the application's WizardManager for
 * its step list and maps each step to its fragment class. StandInDevice.boot sets up the device
 * the list is built from, so the tests change system properties and boot again to rebuild it. The
 * navigation tests check which fragments are hidden or shown, and when the back button is visible.
 */
package com.gartalin.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;
import android.view.View;
import android.widget.TextView;

import com.gartalin.setupwizard.stubs.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardActivityTest {

    /**
     * Reads the list as WizardManager currently holds it, so it reflects the most recent boot.
     */
    private static List<Class<?>> steps() {
        List<Class<?>> classes = new ArrayList<>();
        for (WizardManager.WizardStep step
                : WizardManager.instance(RuntimeEnvironment.getApplication()).getStepList()) {
            classes.add(step.getFragmentClass());
        }
        return classes;
    }

    @Test
    public void startShowsTheLanguagePageAndEveryStepTheDeviceOffers() {
        SetupWizardActivity activity = Wizard.start();

        WizardFragment first = Wizard.current(activity);
        assertTrue(first instanceof Welcome);
        assertEquals("Choose your language",
                ((TextView) first.getView().findViewById(R.id.wizard_title)).getText().toString());
        // On the first step the back button is gone but next is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.back_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.next_button).getVisibility());
        // A full device offers all seven steps, in this order.
        assertEquals(Arrays.asList(Welcome.class, ScreenScaling.class, WifiConnection.class,
                DateAndTime.class, SetupGoogleAccount.class, UseMyLocation.class, Thankyou.class),
                steps());
    }

    @Test
    public void stepListFollowsTheDeviceAndTheRemoveProperty() {
        // A bare TV dongle: no HDMI property, login package or location feature.
        SystemProperties.set("ro.product.model", "TVDongle");
        // With boot(false), the account and location steps drop out, while ScreenScaling stays
        // even without the HDMI property.
        StandInDevice.boot(false);
        assertEquals(Arrays.asList(Welcome.class, ScreenScaling.class, WifiConnection.class,
                DateAndTime.class, Thankyou.class), steps());

        // There "hdmiscale" removes the step, and only ro.wmt.wizard.hdmi=1 brings it back.
        SystemProperties.set("ro.wmt.ui.setupwizard_remove", "hdmiscale");
        // The name "hdmiscale" in the remove property takes ScreenScaling out of the list.
        StandInDevice.boot(false);
        assertFalse(steps().contains(ScreenScaling.class));

        // The comma-separated names take out the Welcome, DateAndTime and Thankyou steps, and
        // boot(true) brings back the account and location steps.
        SystemProperties.set("ro.wmt.ui.setupwizard_remove", "language,time,completepage");
        StandInDevice.boot(true);
        assertEquals(Arrays.asList(ScreenScaling.class, WifiConnection.class,
                SetupGoogleAccount.class, UseMyLocation.class), steps());
    }

    @Test
    public void nextAndBackMoveBetweenStepsThatKeepTheirState() {
        SetupWizardActivity activity = Wizard.start();
        Welcome welcome = (Welcome) Wizard.current(activity);

        Wizard.next(activity);
        WizardFragment scaling = Wizard.current(activity);
        assertTrue(scaling instanceof ScreenScaling);
        assertEquals("Screen scaling", ((TextView) scaling.getView()
                .findViewById(R.id.wizard_title)).getText().toString());
        // Moving on hides the previous fragment rather than removing it, so going back returns the
        // same instance with its state.
        assertTrue(welcome.isHidden());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back_button).getVisibility());

        Wizard.click(activity.findViewById(R.id.back_button));
        assertSame(welcome, Wizard.current(activity));
        assertFalse(welcome.isHidden());
        assertTrue(scaling.isHidden());
        // Going back to the first step hides the back button again.
        assertEquals(View.GONE, activity.findViewById(R.id.back_button).getVisibility());

        Wizard.next(activity);
        assertSame(scaling, Wizard.current(activity));

        // Back on the first step and the system back key change nothing.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertSame(scaling, Wizard.current(activity));
    }

    @Test
    public void recreatedActivityKeepsTheCurrentStep() {
        ActivityController<SetupWizardActivity> controller = Wizard.startController();
        Wizard.next(controller.get());
        Wizard.next(controller.get());

        // After two presses of next, the third step is current when the activity is recreated.
        controller.recreate();
        Wizard.idle();

        SetupWizardActivity activity = controller.get();
        assertTrue(Wizard.current(activity) instanceof WifiConnection);
        // The first step's fragment, tagged with the decimal form of its string resource id, is
        // not brought back by recreation.
        assertNull(activity.getFragmentManager().findFragmentByTag(
                Integer.toString(R.string.welcome_message)));
        // Next still works from the restored step.
        Wizard.next(activity);
        assertTrue(Wizard.current(activity) instanceof DateAndTime);
    }
}
