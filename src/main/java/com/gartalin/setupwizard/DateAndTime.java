/*
 * Lets the user set the device clock during setup. A checkbox mirrors the AUTO_TIME system setting
 * and, while it is on, disables the manual date and time buttons. Those buttons open date and time
 * picker dialogs whose results are written through SystemClock and AlarmManager, and a third
 * button opens a time-zone list whose pick is applied with AlarmManager.setTimeZone. Every dialog
 * is built by showDialog and held in mDialog, and the date and time text is refreshed from the
 * current clock after each change and on each resume.
 */
package com.gartalin.setupwizard;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.gartalin.setupwizard.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateAndTime extends WizardFragment implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Mirrors Settings.System.AUTO_TIME; its change listener is attached only in onResume, after
     * the first sync.
     */
    private CheckBox mCbAutoTime;

    /**
     * The dialog most recently built by showDialog, kept so the time-zone pick and the time button
     * can dismiss it.
     */
    private Dialog mDialog;

    private TextView mTimeZoneTextView;
    private TextView mDateTextView;
    private TextView mTimeTextView;

    private Button mBtnChangeDate;
    private Button mBtnChangeTime;

    /** Currently-selected time zone for the dropdown. */
    private TimeZone mSelectedTimeZone;

    /**
     * Built once per view creation and reused by every time-zone dialog; onItemClick turns its
     * items back into a TimeZone through ZonePicker.obtainTimeZoneFromItem.
     */
    private SimpleAdapter mTimeZoneAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_date_time, null);
        setTitleResId(R.string.date_time_setup_title);
        initWizardFragment(v);

        mCbAutoTime = v.findViewById(R.id.data_time_auto_cb);

        Button timeZoneButton = v.findViewById(R.id.time_zone_button);
        timeZoneButton.setOnClickListener(this);

        mBtnChangeDate = v.findViewById(R.id.date_button);
        mBtnChangeTime = v.findViewById(R.id.time_button);
        mBtnChangeDate.setOnClickListener(this);
        mBtnChangeTime.setOnClickListener(this);

        mDateTextView = v.findViewById(R.id.date_text_view);
        mTimeTextView = v.findViewById(R.id.time_text_view);

        mTimeZoneTextView = v.findViewById(R.id.time_zone_text_select);

        // Starts from the process default zone, so the label shows the zone in effect before any
        // pick.
        mSelectedTimeZone = TimeZone.getDefault();
        mTimeZoneAdapter = ZonePicker.constructTimezoneAdapter(getActivity(), false,
                R.layout.date_time_setup_custom_list_item_2);

        mTimeZoneTextView.setText(mSelectedTimeZone.getDisplayName());
        updateDateDisplay();
        updateTimeDisplay();
        return v;
    }

    @Override
    public void onClick(View view) {

        // The ids passed to showDialog are 0 for the date picker, 1 for the time picker and 2 for
        // the time-zone list; super.onClick runs after every case.
        switch (view.getId()) {
            case R.id.time_zone_button:
                showDialog(2);
                break;

            case R.id.date_button:
                showDialog(0);
                break;

            case R.id.time_button:
                // Closes any dialog still open before the time picker replaces mDialog.
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                showDialog(1);
                break;

            default:
                break;
        }
        super.onClick(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The setting is re-read on each resume because it can change while the page is away; the
        // listener goes on afterwards, so on the first resume the sync itself does not write the
        // setting back.
        updateAutoTimeCBToggle();
        mCbAutoTime.setOnCheckedChangeListener(this);
        // Refreshes the text because the clock kept moving while the page was paused.
        updateDateDisplay();
        updateTimeDisplay();
    }

    private void updateAutoTimeCBToggle() {
        boolean isEnable = false;
        try {
            isEnable = Settings.System.getInt(getActivity().getContentResolver(),
                    Settings.System.AUTO_TIME) == 1;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            isEnable = false;
        }
        mCbAutoTime.setChecked(isEnable);
        mBtnChangeDate.setEnabled(!isEnable);
        mBtnChangeTime.setEnabled(!isEnable);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The selection is replaced first because setTimeZone checks mSelectedTimeZone; date and
        // time are then re-rendered because the same instant reads differently in the new zone.
        mSelectedTimeZone = ZonePicker.obtainTimeZoneFromItem(parent.getItemAtPosition(position));
        setTimeZone(mSelectedTimeZone.getID());
        updateDateDisplay();
        updateTimeDisplay();

        mTimeZoneTextView.setText(mSelectedTimeZone.getDisplayName());
        if (mDialog != null) {
            mDialog.dismiss();
        }

    }

    private void setTimeZone(String timeZone) {

        final AlarmManager alarm = (AlarmManager) getActivity().getSystemService(
                Context.ALARM_SERVICE);
        if (alarm != null && mSelectedTimeZone != null) {
            // Takes the zone ID string from getID, not the display name shown in the label.
            alarm.setTimeZone(timeZone);
        } else {
            Log.v("failed to set the system timezone to" + mSelectedTimeZone.getDisplayName());
        }

    }

    private void updateDateDisplay() {
        // Formats the current instant with the user's locale date pattern; the time display below
        // follows the 12- or 24-hour preference in the same way.
        Date current = new Date(Calendar.getInstance().getTimeInMillis());
        mDateTextView.setText(DateFormat.getDateFormat(getActivity()).format(current));
    }

    private void updateTimeDisplay() {
        Date current = new Date(Calendar.getInstance().getTimeInMillis());
        mTimeTextView.setText(DateFormat.getTimeFormat(getActivity()).format(current));
    }

    public void showDialog(int id) {

        switch (id) {
            // The pickers open preset to today's date or to the current hour and minute in the
            // default zone.
            case 0: {
                // create a new DatePickerDialog with values you want to show
                Calendar c = Calendar.getInstance();
                mDialog = new DatePickerDialog(getActivity(),
                        this,
                        c.get(Calendar.YEAR), // Initial year selection
                        c.get(Calendar.MONTH), // Initial month selection
                        c.get(Calendar.DAY_OF_MONTH));
                break;
            }
            case 1: {
                Calendar c = Calendar.getInstance();
                // create a new TimePickerDialog with values you want to show
                mDialog = new TimePickerDialog(getActivity(), this,
                        c.get(Calendar.HOUR_OF_DAY),
                        c.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(getActivity()));
                break;
            }
            case 2: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_menu, null);
                ListView listView = view.findViewById(R.id.list);
                // Taps on the list go to onItemClick, which closes this dialog through mDialog.
                listView.setAdapter(mTimeZoneAdapter);
                listView.setOnItemClickListener(this);
                builder.setView(view);
                mDialog = builder.create();
                break;
            }
            default:
                break;
        }
        if (mDialog != null) {
            mDialog.show();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        setDate(year, monthOfYear, dayOfMonth);
        updateDateDisplay();
    }

    @Override
    public void onTimeSet(TimePicker viewtime, int hourOfDay, int minute) {
        setTime(hourOfDay, minute);
        updateTimeDisplay();
    }

    /**
     * Calendar months are zero-based as DatePicker reports them, so month 0 is January; hour,
     * minute and second keep their current values and only the date moves.
     */
    private void setDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        long when = c.getTimeInMillis();

        // The clock is written only while the epoch-seconds value stays below Integer.MAX_VALUE
        // (2147483647), so it fits a signed 32-bit int; setTime(c) below runs in either case.
        if (when / 1000 < Integer.MAX_VALUE) {
            SystemClock.setCurrentTimeMillis(when);
        }
        setTime(c);
    }

    /**
     * Keeps today's date and zeroes seconds and milliseconds, so picking 14:30 at 09:12:45.500
     * sets today 14:30:00.000.
     */
    private void setTime(int hourOfDay, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long when = c.getTimeInMillis();
        if (when / 1000 < Integer.MAX_VALUE) {
            SystemClock.setCurrentTimeMillis(when);
        }
        setTime(c);
    }

    /**
     * Applies the same instant a second time through AlarmManager.setTime; nothing happens when
     * the service is unavailable.
     */
    private void setTime(Calendar c) {
        final AlarmManager alarm = (AlarmManager) getActivity().getSystemService(
                Context.ALARM_SERVICE);
        if (alarm != null) {
            alarm.setTime(c.getTimeInMillis());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.data_time_auto_cb:
                // Writes 1 when checked and 0 when not, the same encoding updateAutoTimeCBToggle
                // reads; the manual buttons stay enabled only while automatic time is off.
                Settings.System.putInt(getActivity().getContentResolver(),
                        Settings.System.AUTO_TIME,
                        mCbAutoTime.isChecked() ? 1 : 0);
                mBtnChangeDate.setEnabled(!mCbAutoTime.isChecked());
                mBtnChangeTime.setEnabled(!mCbAutoTime.isChecked());
                break;
            default:
                break;
        }
    }

}
