/*
 * Final wizard page. A checkbox mirrors the system setting "show_wizard", and each user toggle
 * writes 1 or 0 back to it. Next marks the device as provisioned, disables the SetupWizardActivity
 * component so it is no longer launched, and then hands off to the base class's next step. The
 * checkbox is synced from the setting in onResume before its listener is attached.
 */
package com.gartalin.setupwizard;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.gartalin.setupwizard.util.Log;

public class Thankyou extends WizardFragment implements
		CompoundButton.OnCheckedChangeListener {

	private CheckBox mCbRestartNextBoot;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleResId(R.string.setup_complete_title);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_thankyou, null);
		initWizardFragment(v);
		mCbRestartNextBoot = v.findViewById(R.id.restart_in_nextboot);
		return v;
	}

	@Override
	protected void updateBottomBar() {
		super.updateBottomBar();
		// The base bar setup runs first, so this call only overrides the label with the finish
		// text.
		mManager.updateBottomBar(1, R.string.finish_button_label, View.VISIBLE);
	}

	@Override
	public void onNext() {
		Log.v("Setup Wizard Finish");
		// The provisioned flag is written before the component is disabled. DONT_KILL_APP keeps
		// this process alive, so super.onNext can still run afterwards.
		Settings.Secure.putInt(getActivity().getContentResolver(),
				Settings.Global.DEVICE_PROVISIONED, 1);
		getActivity()
				.getPackageManager()
				.setComponentEnabledSetting(
						new ComponentName(getActivity(),
								SetupWizardActivity.class),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
		super.onNext();
	}
	
    @Override
	public void onResume() {
    	super.onResume();
    	// Syncing before the listener is attached means the first setChecked does not cause a
    	// write back to the setting.
    	updateRestartCBToggle();
    	mCbRestartNextBoot.setOnCheckedChangeListener(this);    	
    }
	private void updateRestartCBToggle( ) {
		ContentResolver res = getActivity().getContentResolver();
		boolean isEnable = false;
		try {
			isEnable = Settings.System.getInt(res,
					"show_wizard") == 1;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		mCbRestartNextBoot.setChecked(isEnable);
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.restart_in_nextboot:
			int isEnable = 0;
			// The state is read from the field rather than from isChecked; for this view both
			// describe the same box.
			if (mCbRestartNextBoot.isChecked()) {
				isEnable = 1;
			}		
			Settings.System.putInt(getActivity().getContentResolver(), "show_wizard", isEnable);
			break;
		default:
			break;
		}
	}

}
