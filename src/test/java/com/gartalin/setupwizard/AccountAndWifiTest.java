/*
 * Robolectric tests of the Wi-Fi and Google account steps, driven through the Wizard helper. The
 * Wi-Fi page's OK button must start the system Wi-Fi picker for a result, with its button-bar
 * extras, and switch Wi-Fi on; only a RESULT_OK answer moves the wizard on. Account creation runs
 * against Robolectric's shadow AccountManager, where adding an account plays the part of a
 * finished sign-in.
 */
package com.gartalin.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountAndWifiTest {
    /**
     * The shadow belongs to this test's application, which Robolectric builds anew for each test,
     * so accounts added here do not carry over into other tests.
     */
    private final ShadowAccountManager accounts =
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()));

    private static String text(WizardFragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void okStartsTheWifiPickerAndTurnsWifiOn() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off so that the final assertion proves the page itself switched it on.
        wifi.setWifiEnabled(false);
        SetupWizardActivity activity = Wizard.start();
        WifiConnection page = Wizard.goTo(activity, WifiConnection.class);
        // While no network has been chosen, the shared next button offers to skip the step.
        assertEquals("Set up later",
                ((TextView) activity.findViewById(R.id.next_button)).getText().toString());

        Wizard.click(page.getView().findViewById(R.id.ok));

        // getNextStartedActivityForResult takes the recorded intent off the shadow's queue, so
        // each click must be followed by its own read.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.settings/.wifi.WifiPickerActivity",
                picker.getComponent().flattenToShortString());
        assertEquals(Intent.ACTION_MAIN, picker.getAction());
        assertEquals("Next", picker.getStringExtra("extra_prefs_set_next_text"));
        assertEquals("Back", picker.getStringExtra("extra_prefs_set_back_text"));
        assertTrue(picker.getBooleanExtra("extra_prefs_show_button_bar", false));
        assertTrue(picker.getBooleanExtra("wifi_enable_next_on_connect", false));
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void onlyAnOkResultFromThePickerAdvances() {
        SetupWizardActivity activity = Wizard.start();
        WifiConnection page = Wizard.goTo(activity, WifiConnection.class);
        ShadowActivity shadow = shadowOf(activity);

        Wizard.click(page.getView().findViewById(R.id.ok));
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // A cancelled result followed by idling must leave the Wi-Fi page in place.
        shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
        Wizard.idle();
        assertEquals(page, Wizard.current(activity));

        Wizard.click(page.getView().findViewById(R.id.ok));
        // The second OK press starts a new picker, and its intent is read afresh because the first
        // one was already consumed.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                null);
        Wizard.idle();
        assertTrue(Wizard.current(activity) instanceof DateAndTime);
    }

    @Test
    public void createdAccountShowsSuccessAndAdvancesOnResume() {
        // An existing Google account has its credentials checked first.
        accounts.addAccount(new Account("old@example.com", "com.google"));
        // The controller is kept so the test can later pause and resume the activity.
        ActivityController<SetupWizardActivity> controller = Wizard.startController();
        SetupWizardActivity activity = controller.get();
        SetupGoogleAccount page = Wizard.goTo(activity, SetupGoogleAccount.class);
        assertEquals("Set up later",
                ((TextView) activity.findViewById(R.id.next_button)).getText().toString());

        Wizard.click(page.getView().findViewById(R.id.create));
        // The caller's identity goes to the authenticator as a pending intent it can't redirect.
        PendingIntent identity = accounts.peekNextAddAccountOptions().getParcelable("pendingIntent");
        assertTrue(identity.isImmutable());
        // The pending intent wraps an intent aimed at the wizard's own package.
        assertEquals(activity.getPackageName(), shadowOf(identity).getSavedIntent().getPackage());
        // The user finishes signing in.
        accounts.addAccount(new Account("new@example.com", "com.google"));
        Wizard.idle();
        // The success message shows as soon as the account appears, but the page does not move on
        // yet.
        assertEquals("Your Google account has been added.", text(page, R.id.google_add_message));

        // The page advances only when the activity resumes after the sign-in, which is why pause
        // and resume are driven by hand here.
        controller.pause().resume();
        Wizard.idle();
        assertTrue(Wizard.current(activity) instanceof UseMyLocation);
    }

    @Test
    public void failedAddShowsTheFailureMessage() {
        SetupWizardActivity activity = Wizard.start();
        SetupGoogleAccount page = Wizard.goTo(activity, SetupGoogleAccount.class);
        Wizard.click(page.getView().findViewById(R.id.create));
        // The first create succeeds, so the failure checked below follows an earlier success on
        // the same page.
        accounts.addAccount(new Account("first@example.com", "com.google"));
        Wizard.idle();
        // Then the sign-in service has no "com.google" authenticator.
        ReflectionHelpers.<Map<?, ?>>getField(accounts, "authenticators").clear();

        // Although an account is added after this second create, the page must still report
        // failure and stay put.
        Wizard.click(page.getView().findViewById(R.id.create));
        accounts.addAccount(new Account("new@example.com", "com.google"));
        Wizard.idle();

        assertEquals("The Google account could not be added.",
                text(page, R.id.google_add_message));
        assertEquals(page, Wizard.current(activity));
    }
}
