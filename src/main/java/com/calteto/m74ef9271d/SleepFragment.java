/*
 * Lets the user set a sleep timer from hour and minute pickers and shows its countdown.
 * ConfigSingleton owns the real timer; the CountDownTimer here only redraws the time left once a
 * second. Start hands the chosen duration to ConfigSingleton and starts the display, and Stop
 * cancels both. A recreated view asks ConfigSingleton for the time remaining and resumes the
 * display from there. hidePickers and showPickers switch the layout and button label between the
 * two modes.
 */
package com.calteto.m74ef9271d;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {
    View rootView;
    NumberPicker hours;
    NumberPicker minutes;
    TextView hourText;
    TextView minuteText;
    TextView sleepTimer;
    Button timerBtn;
    CountDownTimer countDownTimer;
    ConfigSingleton config;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sleep, container, false);

        hours = rootView.findViewById(R.id.hourPicker);
        minutes = rootView.findViewById(R.id.minutePicker);
        hourText = rootView.findViewById(R.id.hourText);
        minuteText = rootView.findViewById(R.id.minuteText);

        // Hours run 0 to 23 and minutes 0 to 59 without wrapping, so the longest timer is 23:59.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = rootView.findViewById(R.id.sleepTimerView);
        timerBtn = rootView.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        // A timer already running in ConfigSingleton means this view reopens in countdown mode.
        if (config.getCountDownTimer() != null)
        {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else
        {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In Stop mode, which hidePickers sets, both the singleton's timer and the display
                // timer are cancelled and the pickers return.
                if (timerBtn.getText() == "Stop")
                {
                    showPickers();

                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                }
                else
                {
                    hidePickers();

                    showMsg();

                    // Duration in milliseconds: 1 h 30 min gives 3,600,000 + 1,800,000 =
                    // 5,400,000.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());

                    // The display is started with the same duration, read again from the pickers.
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return rootView;
    }

    private void startTimer(long millis)
    {
        // Ticks every 1000 ms; each tick formats the time left as HH:MM:SS.
        countDownTimer = new CountDownTimer(millis, 1000)
        {
            public void onTick(long millisUntilFinished) {

                // Minutes and seconds are remainders after whole hours and minutes: 3,725,000 ms
                // gives 1 h, 62 − 60 = 2 min and 3725 − 3720 = 5 s, shown as 01:02:05.
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                sleepTimer.setText(hms);

            }
            public void onFinish() {
                // At the end the display drops its timer and the screen goes back to picker mode.
                countDownTimer = null;

                showPickers();
            }
        };

        countDownTimer.start();
    }
    /**
     * INVISIBLE rather than GONE keeps the hidden views' space, so the layout does not move
     * between modes.
     */
    private void hidePickers(){
        timerBtn.setText("Stop");

        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);

        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers(){
        timerBtn.setText("Start");

        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);

        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    public void showMsg()
    {
        // Confirmation only; the OK button just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sleep Timer Set");
        builder.setMessage("Your sleep timer has been set.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {

                }
        });

        builder.create().show();
    }

    /**
     * The display timer holds this screen's views; a screen made again resumes from the singleton's
     * timer.
     */
    @Override
    public void onDestroyView() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
