/*
 * Adjusts HDMI output during setup through system properties. Two seek bars edit the overscan
 * offsets stored together in persist.sys.hdmi.overscan, and a button lets the user switch
 * persist.sys.hdmi.res between two resolutions. onResume loads the bars from the property and
 * decides whether the resolution controls show at all. A new resolution is written at once, then a
 * confirmation dialog counts down 15 seconds on a Timer thread whose ticks reach the UI through
 * mTimeTickHandler; OK keeps the value, while Cancel or reaching zero writes the old one back.
 */
package com.gartalin.setupwizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gartalin.setupwizard.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ScreenScaling extends WizardFragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Each bar's progress is 100 minus its stored offset, so a full bar means zero offset.
     */
    SeekBar mSeekBarX;

    SeekBar mSeekBarY;

    Button mBtnChangeResl;

    TextView mCurResolution;

    TextView mCurResolutionDesc;

    /**
     * Created together with mTimeTick in showResolutionDialog, so both are null until the first
     * resolution change.
     */
    private Handler mTimeTickHandler;

    private Timer mTimeTick;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.screenscaling, null);
        initWizardFragment(v);

        mSeekBarX = v.findViewById(R.id.seekBar1);
        mSeekBarY = v.findViewById(R.id.seekBar2);

        mBtnChangeResl = v.findViewById(R.id.change_resolution);
        mBtnChangeResl.setOnClickListener(this);

        mCurResolutionDesc = v.findViewById(R.id.current_resolutioin_descp);
        mCurResolution = v.findViewById(R.id.current_resolution);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        initSeekBar();
        updateScreenResolution();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown's handler needs the activity, so it stops with the page, and the picked
        // resolution stays.
        if (mTimeTick != null) {
            mTimeTick.cancel();
            mTimeTickHandler.removeCallbacksAndMessages(null);
        }
    }

    private void updateScreenResolution() {
        // The controls are offered only when the capability property is "1920x1080" (also its
        // value when unset) and the current resolution is one of the two listed; any other
        // combination hides the button and both labels.
        String cap = SystemProperties.get("ro.wmt.hdmi.cap", "1920x1080");
        String resolution = SystemProperties.get("persist.sys.hdmi.res", "");
        if (cap.equals("1920x1080")) {
            if (resolution.equals("1280x720")) {
                mCurResolution.setText(getActivity().getString(R.string.resolution_720));
            } else if (resolution.equals("1920x1080")) {
                mCurResolution.setText(getActivity().getString(R.string.resolution_1080));
            } else {
                hideBtns();
            }
        } else {
            hideBtns();
        }
    }

    void hideBtns() {
        mBtnChangeResl.setVisibility(View.GONE);
        mCurResolution.setVisibility(View.GONE);
        mCurResolutionDesc.setVisibility(View.GONE);
    }

    void initSeekBar() {
        // The value must hold two comma-separated integers, or the parsing below throws; for
        // example "10,5" puts the X bar at 90 and the Y bar at 95.
        String offsetStr = SystemProperties.get("persist.sys.hdmi.overscan", "0,0");
        Log.v("TAG", "offsetStr = " + offsetStr);
        String[] offsetStrAry = offsetStr.split(",");
        int offsetX = Integer.valueOf(offsetStrAry[0]).intValue();
        int offsetY = Integer.valueOf(offsetStrAry[1]).intValue();

        Log.d("----", offsetX + ":" + offsetY);
        mSeekBarX.setMax(100);
        mSeekBarX.setProgress(100 - offsetX);
        mSeekBarX.setOnSeekBarChangeListener(this);
        mSeekBarY.setMax(100);
        mSeekBarY.setProgress(100 - offsetY);
        mSeekBarY.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Both offsets are rewritten at once, taking the untouched axis from the other bar: with
        // the bars at 90 and 95, moving X to 80 stores "20,5".
        int value = 100 - progress;
        if (seekBar.getId() == mSeekBarX.getId()) {
            Log.d("----", "offsetX:" + value);
            SystemProperties.set("persist.sys.hdmi.overscan",
                    Integer.toString(value)
                            + ","
                            + Integer.toString(100 - mSeekBarY.getProgress())
                    );
        } else if (seekBar.getId() == mSeekBarY.getId()) {
            Log.d("----", "offsetY:" + value);
            SystemProperties.set("persist.sys.hdmi.overscan",
                    Integer.toString(100 - mSeekBarX.getProgress())
                            + ","
                            + Integer.toString(value)
                    );
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Held in a field so the item listener, which is built before the dialog, can dismiss it.
     */
    public AlertDialog alertDialog;

    @Override
    public void onClick(View button) {
        super.onClick(button);
        switch (button.getId()) {
            case R.id.change_resolution:
                String resolution = SystemProperties.get("persist.sys.hdmi.res", "");
                // With no stored resolution, no dialog is offered.
                if (resolution == null || resolution.equals("")) {
                    break;
                }
                // Item 0 stands for "1280x720" and item 1 for "1920x1080", the same mapping
                // showResolutionDialog writes; any other stored value preselects item 1.
                final int select = resolution.equals("1280x720") ? 0 : 1;

                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Picking the already-selected item only closes the list.
                                if (select != which) {
                                    showResolutionDialog(select, which);
                                }
                                alertDialog.dismiss();
                            }
                        };
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.screen_scaling)
                        .setSingleChoiceItems(R.array.resolution_array, select, listener).create();
                alertDialog.show();
                break;

            default:
                break;
        }
    }

    private void showResolutionDialog(final int oldValue, int newValue) {
        // The new value takes effect before the user confirms; oldValue is kept for the revert
        // paths below.
        SystemProperties.set("persist.sys.hdmi.res", (newValue == 0 ? "1280x720"
                : "1920x1080"));
        final AlertDialog alertDialog;
        // The first text says 15 seconds, matching the TimerTask's starting count.
        String message = getActivity().getString(R.string.tv_resolution_dialog_warming, 15);
        final TextView textView = new TextView(getActivity());
        textView.setText(message);

        // Not cancelable, so the dialog closes only through OK, Cancel or the countdown reaching
        // zero.
        alertDialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setView(textView)
                .setTitle(getActivity().getText(R.string.tv_resolution_dialog_title_2))
                .setMessage(getActivity().getText(R.string.tv_resolution_dialog_message))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        mTimeTick.cancel();
                        updateScreenResolution();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        mTimeTick.cancel();
                        SystemProperties.set("persist.sys.hdmi.res", (oldValue == 0 ? "1280x720"
                                : "1920x1080"));
                    }
                }).create();
        // Bound to the thread that calls showResolutionDialog, so text updates and the revert run
        // there rather than on the Timer thread.
        mTimeTickHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Ticks carry 14 down to 1 as the seconds left; 0 means time ran out, so the old
                // resolution is restored and the dialog closed.
                if (msg.what > 0) {
                    String message = getActivity().getString(
                            R.string.tv_resolution_dialog_warming,
                            msg.what);
                    textView.setText(message);
                } else {
                    mTimeTick.cancel();
                    SystemProperties.set("persist.sys.hdmi.res",
                            (oldValue == 0 ? "1280x720" : "1920x1080"));
                    alertDialog.dismiss();
                }
                super.handleMessage(msg);
            }
        };
        // A daemon Timer, so its thread does not keep the process alive.
        mTimeTick = new Timer(true);
        TimerTask tt = new TimerTask() {
            int countTime = 15;

            @Override
            public void run() {
                // The count stops at zero, so any tick that arrives after the handler cancels
                // still reports 0.
                if (countTime > 0) {
                    countTime--;
                }
                Message msg = new Message();
                msg.what = countTime;
                mTimeTickHandler.sendMessage(msg);
            }
        };

        // The first tick comes after one second and then one each second, so 15 ticks reach 0
        // about 15 seconds after the dialog shows.
        mTimeTick.schedule(tt, 1000, 1000);
        alertDialog.show();
    }

}
