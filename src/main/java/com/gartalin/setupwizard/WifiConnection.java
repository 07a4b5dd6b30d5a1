/*
 * Wi-Fi page. Its OK button opens the system settings Wi-Fi picker for a result and turns Wi-Fi on
 * if it is off. An OK result from the picker moves the wizard to its next page. The bottom bar's
 * label is replaced with a set-up-later text, and other clicks go to the base class.
 */
package com.gartalin.setupwizard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class WifiConnection extends WizardFragment {
    /**
     * Request code that ties the picker's result back to onActivityResult.
     */
    private static final int ADD_NETWORK_REQUEST = 1000;

    /**
     * Bound to the looper of the thread that constructs the fragment; used to defer the picker
     * launch.
     */
    Handler mHandler = new Handler();
    private TextView mTextView;
    private Button mButtonOk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResId(R.string.wifi_message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_wifi, null);
        initWizardFragment(v);
        mButtonOk = v.findViewById(R.id.ok);
        mButtonOk.setOnClickListener(this);
        mTextView = v.findViewById(R.id.wifi_add_message);
        return v;
    }



	@Override
	protected void updateBottomBar() {
		super.updateBottomBar();
		// Runs after the base bar setup, so only the label is overridden.
		mManager.updateBottomBar(1, R.string.wifi_setup_later, View.VISIBLE);
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ADD_NETWORK_REQUEST:
            // Only RESULT_OK advances; a cancelled or failed picker leaves the user on this page.
            if ( resultCode == Activity.RESULT_OK ){
			    onNext();
            }
			break;

		default:
			break;
		}
		// The base handler is called for every request code, after this page has handled its own.
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onClick(View button) {
        switch (button.getId()) {
            case R.id.ok:{
                // Posting runs the launch on a later pass of the handler's looper, after this
                // click has returned.
                mHandler.post( new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Intent launchIntent = new Intent();
                            launchIntent.setComponent( new ComponentName("com.android.settings",
                                             "com.android.settings.wifi.WifiPickerActivity"));
                            launchIntent.setAction(Intent.ACTION_MAIN);
                            // These extras ask the picker to show its own button bar with next and
                            // back labels from this app, and to enable next once a connection is
                            // made.
                            launchIntent.putExtra("extra_prefs_set_next_text", getResources().getString(R.string.wifi_next));
                            launchIntent.putExtra("extra_prefs_set_back_text", getResources().getString(R.string.wifi_back));
                            launchIntent.putExtra("extra_prefs_show_button_bar", true);
                            launchIntent.putExtra("wifi_enable_next_on_connect", true);
                            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            // Wi-Fi is switched on only after the launch succeeds. If the activity
                            // is missing, the exception skips this step and is only logged.
                            startActivityForResult(launchIntent, ADD_NETWORK_REQUEST);
                            WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
                            if (!wifiManager.isWifiEnabled())
                                wifiManager.setWifiEnabled(true);
                        }catch ( ActivityNotFoundException e ){
                            Log.v("SetupWifiConnection","No this activity found!");
                        }
                    }
                }) ;
                break;
            }
            default:
                super.onClick(button);
                break;
        }
    }
}
