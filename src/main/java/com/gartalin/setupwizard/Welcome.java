/*
 * Language page. It shows one flag button per entry of a fixed table of locale and time-zone
 * pairs, plus an other-languages button that opens a list dialog of locales found in the system
 * assets. When the system property ro.language.need is set, its codes decide both which table
 * buttons appear and which asset locales the dialog lists; otherwise every button and every asset
 * locale appears. onCreateView builds the buttons and the map, then calls constructAdapter, which
 * fills mLBtnNeedDisplay, and then addLBtns, which lays out from it. Tapping a button applies its
 * locale and time zone, while a dialog choice applies only the locale.
 */
package com.gartalin.setupwizard;

import android.app.ActivityManagerNative;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IActivityManager;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class Welcome extends WizardFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Filled from the activity manager's configuration in onCreateView; only its fontScale is
     * read.
     */
    private final Configuration mCurConfig = new Configuration();

    /**
     * Default locale captured by updateLocal. onItemClick compares against it so that re-applying
     * the same locale is skipped.
     */
    private Locale mInitialLocale;
	private Dialog mDialog;
	private Button mBtnOtherLanguages;
	/**
	 * Locale keys of table buttons named in ro.language.need, filled by constructAdapter. An empty
	 * list means every table button is shown.
	 */
	private ArrayList<String> mLBtnNeedDisplay = new ArrayList<String>();
	private View mMainView;
	private ArrayAdapter<LocaleInfo> mLocaleAdapter;

	/**
	 * Maps Locale.toString() keys such as "fr_FR" to table entries. It is also used to test
	 * whether a locale has its own button.
	 */
	private HashMap<String, LanguageButton> mLanguageBtnMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleResId(R.string.change_language);
	}

    /**
     * One row of the fixed table. mButton is set when the views are built, and the instance is
     * also stored as that button's tag.
     */
    private static class LanguageButton {
        private int mStrId;
        private Locale mLocale;
        private Button mButton;
        private String mTimeZone;
        private int mDrawableId;

        LanguageButton(int btnStrId, int btnDrawableId,Locale locale, String timeZone){
            mStrId = btnStrId;
            mLocale= locale;
            mTimeZone = timeZone;
            mDrawableId = btnDrawableId;
        }
    }

    /**
     * Each entry pairs a locale with the time zone applied when its button is tapped. The twelve
     * entries fill at most three rows in addLBtns.
     */
    final LanguageButton[] mLanguageButtons = {
            new LanguageButton(R.string.language_us,R.drawable.language_us, Locale.US, "America/New_York"),
            new LanguageButton(R.string.language_uk,R.drawable.language_uk, Locale.UK, "Europe/London"),
            new LanguageButton(R.string.language_fr, R.drawable.language_fr, Locale.FRANCE, "Europe/Paris"),
            new LanguageButton(R.string.language_de,R.drawable.language_de, Locale.GERMANY, "Europe/Amsterdam"),
            new LanguageButton(R.string.language_es,R.drawable.language_es, new Locale("es", "ES"), "Europe/Paris"),
            new LanguageButton(R.string.language_ca,R.drawable.language_ca, Locale.CANADA, "Canada/Saskatchewan"),
            new LanguageButton(R.string.language_it,R.drawable.language_it, Locale.ITALY, "Europe/Paris"),
            new LanguageButton(R.string.language_nl,R.drawable.language_nl, new Locale("nl", "NL"), "Europe/Amsterdam"),
            new LanguageButton(R.string.language_pl,R.drawable.language_pl,  new Locale("pl", "PL"), "Europe/Amsterdam"),
            new LanguageButton(R.string.language_ru,R.drawable.language_ru, new Locale("ru", "RU"), "Europe/Moscow"),
            new LanguageButton(R.string.language_cn, R.drawable.language_cn, Locale.CHINA, "Asia/Shanghai"),
            new LanguageButton(R.string.language_id,R.drawable.language_id, new Locale("in", "ID"), "Asia/Bangkok")};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView= inflater.inflate(R.layout.activity_welcome, null);
		initWizardFragment(mMainView);
		mBtnOtherLanguages = mMainView.findViewById(R.id.other_language_btn);

        try {
            mCurConfig.updateFrom(ActivityManagerNative.getDefault().getConfiguration());
        } catch (RemoteException e) {
        }



        mLanguageBtnMap = new HashMap<String, LanguageButton>(mLanguageButtons.length);
        for (LanguageButton languageBtn : mLanguageButtons) {
            Button lBtn= new Button(getActivity());
            // setTextSize takes scaled units, so dividing by fontScale cancels the user's font
            // scaling. For example, at scale 1.25 the value is 15.2, which renders like 19 at
            // scale 1.
            lBtn.setTextSize(19f / mCurConfig.fontScale);
            lBtn.setPadding(9, 0, 20, 0);
            lBtn.setText(languageBtn.mStrId);
            lBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(languageBtn.mDrawableId), null,null, null);
            lBtn.setCompoundDrawablePadding(12);
            // The tag lets onClick tell language buttons apart from other views and recover the
            // table entry.
            lBtn.setTag(languageBtn);
            lBtn.setOnClickListener(this);
            languageBtn.mButton = lBtn;
            lBtn.setWidth(110);
            mLanguageBtnMap.put(languageBtn.mLocale.toString(),languageBtn);
        }

        // This must run before addLBtns, because it fills mLBtnNeedDisplay from the system
        // property.
        mLocaleAdapter = constructAdapter(getActivity(),R.layout.custom_locale_picker_item, R.id.locale);

        addLBtns();
        updateLocal();
        return mMainView;
    }
	
	private void addLBtns(){
		LinearLayout llRow0 = mMainView.findViewById(R.id.change_language_button_row_1);
        LinearLayout llRow1 = mMainView.findViewById(R.id.change_language_button_row_2);
        LinearLayout llRow2 = mMainView.findViewById(R.id.change_language_button_row_3);
        final LinearLayout[] llRow = {llRow0,llRow1,llRow2};

        LinearLayout.LayoutParams layout_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_param.setMargins(0,0,10,0);
		// Buttons per row: four on screens under 720 pixels wide, otherwise six, or half the count
		// rounded up when more than six are needed so they fit in two rows. For 7 buttons that is
		// 3 + 1 = 4, putting indices 0 to 3 in row 0 and 4 to 6 in row 1.
		int horizonalSize = 6;
		int winWidth = getResources().getDisplayMetrics().widthPixels;
		int countNeedDisplay = mLBtnNeedDisplay.size();
		if ( winWidth < 720 )
			horizonalSize = 4;
		else{
			if ( countNeedDisplay > 6 ){
				horizonalSize = countNeedDisplay / 2 + countNeedDisplay % 2;
			}
		}
		if ( countNeedDisplay != 0 ){
			for (int index = 0; index < countNeedDisplay; index++) {
				// The order follows mLBtnNeedDisplay, which takes the iteration order of the map's
				// key set rather than the table order.
				llRow[index / horizonalSize].addView(mLanguageBtnMap.get(mLBtnNeedDisplay.get(index)).mButton);
			}
		}else {
			// With no property filter, all twelve table buttons are shown: six per row in two rows
			// on wide screens, four per row in three rows on narrow ones.
			for (int index = 0; index < mLanguageButtons.length; index++) {
				llRow[index / horizonalSize].addView(mLanguageBtnMap.get(mLanguageButtons[index].mLocale.toString()).mButton);
			}
		}
    } 	
	
    @Override
    public void onResume() {
        super.onResume();
        // The locale is re-read on each resume so that the other-languages label and the tint
        // follow the current default locale.
        updateLocal ( );
        updateCurrentLanguageButton();
    }
	
	private void updateLocal ( ){
		mInitialLocale = Locale.getDefault();
		// A locale with its own button gets the generic label; any other locale shows its own
		// display name on the other-languages button.
		if (mLanguageBtnMap.containsKey(mInitialLocale.toString())) {
			mBtnOtherLanguages.setText(getResources().getString(R.string.other_languages));
		} else {
			mBtnOtherLanguages.setText(mInitialLocale.getDisplayName());
		}
	}
	
	@Override
	public void onClick(View v) {
		// Clicks can arrive after the fragment is detached, when there is no activity to work
		// with.
		if (getActivity() == null) return;
		switch (v.getId()) {
		case R.id.other_language_btn:
			showDialog(0);
			break;

		default:
            LanguageButton languageBtn = (LanguageButton) v.getTag();
            if ( languageBtn != null ){
                updateLocalAndTimeZone(languageBtn);
                updateCurrentLanguageButton();
            }else{
                // Views without a LanguageButton tag are passed to the base class handler.
                super.onClick(v);
            }
			break;
		}
	}

    /**
     * Only id 0 builds a dialog, and a new one is created on each call around the shared
     * mLocaleAdapter. Any other id clears mDialog, so nothing is shown.
     */
    public void showDialog ( int id ){
        switch (id) {
            case 0:
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_menu, null);
                ListView listView = view.findViewById(R.id.list);
                listView.setAdapter(mLocaleAdapter);
                listView.setOnItemClickListener(this);
                builder.setView(view);
                mDialog = builder.create();
                break;
            default:
                mDialog = null;
                break;
        }
        if ( mDialog != null )
            mDialog.show();
    }

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Locale locale =((LocaleInfo)parent.getItemAtPosition(position)).getLocale();
			// The configuration update is skipped when the picked locale equals the one recorded
			// at the last updateLocal.
			if ( !mInitialLocale.equals(locale) ){
			   updateLocale(locale);
			}
			if ( mDialog != null ){
				mDialog.dismiss();
			}
		}

        /**
         * The locale is applied first. The time zone change is skipped when no alarm service is
         * returned.
         */
        private void updateLocalAndTimeZone ( LanguageButton languageBtn ){
                updateLocale(languageBtn.mLocale);
                AlarmManager manager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                if (manager != null) { 
                    manager.setTimeZone(languageBtn.mTimeZone);
                }
        }

    private void updateCurrentLanguageButton() {

        final Locale locale = Locale.getDefault();
        if ( locale != null ){
            Button button = null;
            // The lookup uses the same toString key the map was built with. A locale without its
            // own button tints the other-languages button instead.
            LanguageButton lBtn = mLanguageBtnMap.get(locale.toString());
            if (lBtn != null) {
                button = lBtn.mButton;
            }
            if ( button != null ){
                button.getBackground().setColorFilter(new PorterDuffColorFilter(getResources().getColor(android.R.color.holo_blue_light),PorterDuff.Mode.SRC_OUT));
            }else{
                mBtnOtherLanguages.getBackground().setColorFilter(new PorterDuffColorFilter(getResources().getColor(android.R.color.holo_blue_light),PorterDuff.Mode.SRC_OUT));
            }
        }
    }


	/**
	 * Builds the dialog's list in three steps. First it moves table-button codes out of
	 * ro.language.need into mLBtnNeedDisplay. Next it turns each five-character asset locale into
	 * a LocaleInfo, keeping those whose code appears in what is left of the property. Finally it
	 * sorts the kept entries by label. For example, with the property "en_US,fr_FR,ja_JP", en_US
	 * and fr_FR become buttons, and only an asset locale matching "ja_JP" goes into the dialog.
	 * Without the property, every asset locale is listed.
	 */
	public ArrayAdapter<LocaleInfo> constructAdapter(Context context, int layoutId,
			int fieldId) {
		final Resources resources = context.getResources();
		final String[] locales = Resources.getSystem().getAssets().getLocales();

		final String[] specialLocaleCodes = resources.getStringArray(17235975);
		final String[] specialLocaleNames = resources.getStringArray(17235976);

		// Sorting puts codes of the same language next to each other, which the relabelling below
		// relies on.
		Arrays.sort(locales);
		final int origSize = locales.length;
		final LocaleInfo[] preprocess = new LocaleInfo[origSize];
		int finalSize = 0;
		int index = 0;
		LocaleInfo[] particularLocaleInfo = null;
		String languageNeed = SystemProperties.get("ro.language.need", "");
        String languageNeedTemp = languageNeed;
		mLBtnNeedDisplay.clear();
		// Each matched key is removed first together with its trailing comma and then on its own,
		// which covers the last item. The remainder then holds only codes that have no button.
		if (!"".equals(languageNeedTemp)) {
			for (String hasDrawableLanguage : mLanguageBtnMap.keySet() ){
				if (languageNeedTemp.contains(hasDrawableLanguage)) {
					languageNeedTemp = languageNeedTemp.replace(hasDrawableLanguage + ",", "");
					languageNeedTemp = languageNeedTemp.replace(hasDrawableLanguage, "");
					mLBtnNeedDisplay.add(hasDrawableLanguage);	
				}
			}
			// Sized by the remaining codes. When every code matched, the remainder is empty, split
			// still yields one element, and the array has a single null slot.
			particularLocaleInfo = new LocaleInfo[languageNeedTemp.split(",").length];
		}
		for (int i = 0; i < origSize; i++) {
			final String s = locales[i];
			final int len = s.length();
			// Only language_COUNTRY codes of exactly five characters are used; all others are
			// skipped.
			if (len == 5) {
				String language = s.substring(0, 2);
				String country = s.substring(3, 5);
				Locale l = new Locale(language, country);

				if (finalSize == 0) {
					preprocess[finalSize++] = new LocaleInfo(
							toTitleCase(l.getDisplayLanguage(l)), l);
				} else {
					// check previous entry: same lang and a country -> upgrade to
					// full name and
					// insert ours with full name
					// else: same lang, no country -> ignore
					// different lang -> insert ours with lang-only name
					if (preprocess[finalSize - 1].locale
							.getLanguage().equals(language)) {
						// When two adjacent entries share a language, the earlier one is renamed
						// from its language-only label to a full display name, and the new one
						// gets a full name too. For "en_GB" followed by "en_US", the first starts
						// as the language name alone, and both end with country-qualified names.
						preprocess[finalSize - 1].label = toTitleCase(getDisplayName(
								preprocess[finalSize - 1].locale,
								specialLocaleCodes, specialLocaleNames));
						preprocess[finalSize++] = new LocaleInfo(toTitleCase(
								getDisplayName(l, specialLocaleCodes,
										specialLocaleNames)), l);
					} else {
						String displayName;
						if (s.equals("zz_ZZ")) {
							// for internal use only.
							displayName = "Pseudo...";
						} else {
							displayName = toTitleCase(l.getDisplayLanguage(l));
						}
						preprocess[finalSize++] = new LocaleInfo(displayName, l);
					}
				}
				if (!"".equals(languageNeedTemp) && languageNeedTemp.contains(s) ){
					// contains is a substring test against the remaining property text. The kept
					// entry is the same object as in preprocess, so a later relabel of it also
					// shows in the dialog.
					particularLocaleInfo[index++] = preprocess[finalSize - 1];
				}
			}
		}


        if (!"".equals(languageNeed)) {
            // Codes that match no asset locale leave empty slots at the end; they are dropped.
            if (index > 0) {
                // When nothing matched, index stays 0 and the copy is skipped. The null first slot
                // then remains, which hides the other-languages button below.
                particularLocaleInfo = Arrays.copyOf(particularLocaleInfo, index);
            }
        }else{
            // Without the property, every preprocessed entry is listed.
            particularLocaleInfo = new LocaleInfo[finalSize];
            for ( int i = 0 ; i < finalSize ; i++ ){
                particularLocaleInfo[i] = preprocess[i];
            }
        }
        // A null first slot means the dialog would have no entries, so the other-languages button
        // is hidden instead of opening an empty list.
        if ( particularLocaleInfo[0] == null ){
			mBtnOtherLanguages.setVisibility(View.GONE);
		}else{
			// The kept entries are sorted with LocaleInfo.compareTo, that is, by label under the
			// collator.
			Arrays.sort(particularLocaleInfo);
		}

        return new ArrayAdapter<LocaleInfo>(context, layoutId, fieldId,
                particularLocaleInfo);
	}

	private static String toTitleCase(String s) {
		if (s.length() == 0) {
			return s;
		}
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * The two arrays are paired by index. The first code equal to l.toString() supplies its name;
	 * otherwise the locale's display name in its own language is used.
	 */
	private static String getDisplayName(Locale l,
			String[] specialLocaleCodes, String[] specialLocaleNames) {
		String code = l.toString();

		for (int i = 0; i < specialLocaleCodes.length; i++) {
			if (specialLocaleCodes[i] != null
					&& specialLocaleCodes[i].equals(code)) {
				return specialLocaleNames[i];
			}
		}

		return l.getDisplayName(l);
	} 

    /**
     * Static and independent of the fragment's views. A RemoteException leaves the locale
     * unchanged and gives the caller no signal.
     */
    public static void updateLocale(Locale locale) {
        try {
            IActivityManager am = ActivityManagerNative.getDefault();
            Configuration config = am.getConfiguration();
            config.locale = locale;
            // indicate this isn't some passing default - the user wants this remembered
            config.userSetLocale = true;

            am.updateConfiguration(config);
            // Trigger the dirty bit for the Settings Provider.
            BackupManager.dataChanged("com.android.providers.settings");
        } catch (RemoteException e) {
            // Intentionally left blank
        }
    }

    /**
     * ArrayAdapter shows each item through toString, so label is the text of the dialog row.
     * compareTo orders entries by that same label.
     */
    public static class LocaleInfo implements Comparable<LocaleInfo> {
        /**
         * Created once when the class loads, using the default locale at that moment.
         */
        static final Collator sCollator = Collator.getInstance();

        String label;
        Locale locale;

        public LocaleInfo(String label, Locale locale) {
            this.label = label;
            this.locale = locale;
        }

        public Locale getLocale() {
            return locale;
        }

        @Override
        public String toString() {
            return this.label;
        }

        @Override
        public int compareTo(LocaleInfo another) {
            return sCollator.compare(this.label, another.label);
        }
    }
	
}
