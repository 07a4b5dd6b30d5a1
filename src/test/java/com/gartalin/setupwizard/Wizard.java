/*
 * Driver shared by all the tests. startController boots StandInDevice with all its features and
 * then builds the activity through create, start and resume. click and next idle the main looper
 * for a second after each press. current asks WizardManager which fragment is showing, and goTo
 * presses next until the wanted step appears.
 */
package com.gartalin.setupwizard;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.gartalin.setupwizard.stubs.StandInDevice;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Drives the wizard as a user would: starts it and presses its buttons. */
final class Wizard {
    private Wizard() {
    }

    static ActivityController<SetupWizardActivity> startController() {
        StandInDevice.boot(true);
        return Robolectric.buildActivity(SetupWizardActivity.class).setup();
    }

    static SetupWizardActivity start() {
        return startController().get();
    }

    /** Clicks, then lets the page animations and posted work run. */
    static void click(View view) {
        view.performClick();
        idle();
    }

    static void idle() {
        // idleFor moves the paused main looper's clock on by one second and runs everything that
        // falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void next(SetupWizardActivity activity) {
        click(activity.findViewById(R.id.next_button));
    }

    static WizardFragment current(SetupWizardActivity activity) {
        return WizardManager.instance(activity).getCurWizardStep(activity.getFragmentManager());
    }

    /** Presses next until the given step shows, as often as there are steps. */
    static <T extends WizardFragment> T goTo(SetupWizardActivity activity, Class<T> step) {
        // Seven is the length of the full step list. If the step never shows, step.cast throws on
        // the page that is showing instead.
        for (int i = 0; i < 7 && !step.isInstance(current(activity)); i++) {
            next(activity);
        }
        return step.cast(current(activity));
    }
}
