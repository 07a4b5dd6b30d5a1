/*
 * Launches the wizard and prints its first screen: the title, the three rows of language buttons
 * shown as bracketed labels one row per line, and the text and visibility of the other-languages,
 * back and next buttons. It asserts nothing, so it fails only when a view is missing or is of
 * another type.
 */
package com.gartalin.setupwizard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the wizard on the stand-in device, as the device launches its launcher
 * activity, and prints what the first screen shows. Run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        SetupWizardActivity activity = Wizard.start();
        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.wizard_title)).getText());
        int[] rows = {R.id.change_language_button_row_1, R.id.change_language_button_row_2,
                R.id.change_language_button_row_3};
        for (int row : rows) {
            // Every child in a row must be a Button, or the cast throws.
            ViewGroup group = activity.findViewById(row);
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < group.getChildCount(); i++) {
                line.append("[").append(((Button) group.getChildAt(i)).getText()).append("] ");
            }
            System.out.println(line.toString().trim());
        }
        print(activity, "Other languages button", R.id.other_language_btn);
        print(activity, "Back button", R.id.back_button);
        print(activity, "Next button", R.id.next_button);
    }

    private static void print(SetupWizardActivity activity, String name, int id) {
        Button button = activity.findViewById(id);
        // "hidden" covers both INVISIBLE and GONE.
        System.out.println(name + ": \"" + button.getText() + "\" "
                + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
