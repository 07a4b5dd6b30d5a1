/*
 * Location consent page with two checkboxes. One is bound to the network location provider in
 * Settings.Secure, and the other to the use-location-for-services value kept by
 * GoogleLocationSettingHelper. onResume first copies both stored values onto the boxes and then
 * attaches the listener; onPause detaches it. As a result, only user toggles made while the page
 * is resumed write anything back.
 */
package com.gartalin.setupwizard;

import android.content.ContentResolver;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.gartalin.setupwizard.util.GoogleLocationSettingHelper;

public class UseMyLocation extends WizardFragment implements
		CompoundButton.OnCheckedChangeListener {
	
	private CheckBox mCbUseLocationNetwork;
	private CheckBox mCbUseLocationSearch;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleResId(R.string.location_sharing_title);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_use_mylocation, null);
		initWizardFragment(v);
		mCbUseLocationNetwork = v.findViewById(R.id.agree_use_location_network);
		mCbUseLocationSearch = v.findViewById(R.id.agree_use_location_search);
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateLocationToggle();
		// The listener is attached after updateLocationToggle so that its setChecked calls are not
		// echoed back as writes.
		mCbUseLocationNetwork.setOnCheckedChangeListener(this);
		mCbUseLocationSearch.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mCbUseLocationNetwork.setOnCheckedChangeListener(null);
		mCbUseLocationSearch.setOnCheckedChangeListener(null);
	}
	
	private void updateLocationToggle( ) {
		ContentResolver res = getActivity().getContentResolver();
		mCbUseLocationNetwork.setChecked(Settings.Secure
				.isLocationProviderEnabled(res, LocationManager.NETWORK_PROVIDER));
		mCbUseLocationSearch.setChecked(GoogleLocationSettingHelper
				.getUseLocationForServices(getActivity()) == 1);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.agree_use_location_network:
			// The new state is read from the checkbox itself, which matches isChecked for this
			// view.
			Settings.Secure.setLocationProviderEnabled(getActivity().getContentResolver(),
                    LocationManager.NETWORK_PROVIDER, mCbUseLocationNetwork.isChecked());
			break;
		case R.id.agree_use_location_search:
			GoogleLocationSettingHelper.setUseLocationForServices(getActivity(), isChecked);
			break;
		default:
			break;
		}
	}

}
