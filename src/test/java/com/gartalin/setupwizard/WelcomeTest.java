/*
 * Tests the language page. flags gathers the buttons of the three rows in order, flag finds one of
 * them by its label, and openOtherLanguages opens the list dialog and reads the locale of each
 * LocaleInfo row. tint reads the color filter on the current NinePatch state of a button's
 * background, and a null filter means the flag is not marked as chosen. The tests cover picking a
 * flag, picking from the list, and ro.language.need limiting both.
 */
package com.gartalin.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.graphics.ColorFilter;
import android.graphics.drawable.NinePatchDrawable;
import android.os.SystemProperties;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    private static List<Button> flags(SetupWizardActivity activity) {
        List<Button> buttons = new ArrayList<>();
        for (int row : new int[] {R.id.change_language_button_row_1,
                R.id.change_language_button_row_2, R.id.change_language_button_row_3}) {
            ViewGroup group = activity.findViewById(row);
            for (int i = 0; i < group.getChildCount(); i++) {
                buttons.add((Button) group.getChildAt(i));
            }
        }
        return buttons;
    }

    private static Button flag(SetupWizardActivity activity, String text) {
        for (Button button : flags(activity)) {
            if (button.getText().toString().equals(text)) {
                return button;
            }
        }
        // Throwing an AssertionError makes the test fail with the missing label named.
        throw new AssertionError("no flag " + text);
    }

    private static List<String> flagTexts(SetupWizardActivity activity) {
        List<String> texts = new ArrayList<>();
        for (Button button : flags(activity)) {
            texts.add(button.getText().toString());
        }
        return texts;
    }

    /** Opens the other-languages list and returns its locales. */
    private static List<Locale> openOtherLanguages(SetupWizardActivity activity) {
        Wizard.click(activity.findViewById(R.id.other_language_btn));
        // The list is taken from the dialog that opened most recently.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        List<Locale> locales = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            locales.add(((Welcome.LocaleInfo) list.getItemAtPosition(i)).getLocale());
        }
        return locales;
    }

    private static ColorFilter tint(Button button) {
        // This assumes the background's current drawable is a NinePatchDrawable, or the cast
        // throws.
        return ((NinePatchDrawable) button.getBackground().getCurrent()).getPaint().getColorFilter();
    }

    @Test
    public void flagSetsLocaleAndTimeZoneAndTintsTheButton() {
        SetupWizardActivity activity = Wizard.start();
        Button french = flag(activity, "Français");
        // No flag is tinted before the first click.
        assertNull(tint(french));

        Wizard.click(french);

        assertEquals(Locale.FRANCE, Locale.getDefault());
        assertEquals("Europe/Paris", TimeZone.getDefault().getID());
        assertNotNull(tint(french));
    }

    @Test
    public void otherLanguagesListSetsThePickedLocale() {
        // The default locale is fixed to US so that the button's label is the English one.
        Locale.setDefault(Locale.US);
        ActivityController<SetupWizardActivity> controller = Wizard.startController();
        SetupWizardActivity activity = controller.get();
        Button other = activity.findViewById(R.id.other_language_btn);
        assertEquals("Other languages", other.getText().toString());

        List<Locale> locales = openOtherLanguages(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.list);
        int brazil = locales.indexOf(new Locale("pt", "BR"));
        list.performItemClick(null, brazil, brazil);
        Wizard.idle();

        assertEquals(new Locale("pt", "BR"), Locale.getDefault());
        assertFalse(dialog.isShowing());
        controller.pause().resume();
        // On resume, the button shows the chosen locale's display name, read in the new default
        // locale.
        assertEquals(new Locale("pt", "BR").getDisplayName(), other.getText().toString());
    }

    @Test
    public void languageNeedLimitsTheFlagsAndTheList() {
        // af-ZA is the first of the system's locales, and es-MX isn't one of them.
        SystemProperties.set("ro.language.need", "fr_FR,pt-BR,de_DE,af-ZA,es-MX");
        SetupWizardActivity activity = Wizard.start();

        assertEquals(new HashSet<>(Arrays.asList("Français", "Deutsch")),
                new HashSet<>(flagTexts(activity)));
        // Checking the count as well makes sure the set comparison does not hide a duplicate flag.
        assertEquals(2, flags(activity).size());
        // In the list, af-ZA comes before pt-BR, which follows the order of the system's locales
        // rather than the property's order.
        assertEquals(Arrays.asList(new Locale("af", "ZA"), new Locale("pt", "BR")),
                openOtherLanguages(activity));
    }
}
