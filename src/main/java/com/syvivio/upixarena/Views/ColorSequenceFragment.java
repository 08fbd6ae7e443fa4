package com.syvivio.upixarena.Views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.syvivio.upixarena.R;
import com.syvivio.upixarena.Controllers.OlaCallback;
import com.syvivio.upixarena.Model.UpixPrefs;

import java.util.Arrays;

/**
 * Ola screen (tab res_tmap, tag "FragOther"). The light switch arms the torch run and the once
 * switch the colour run; each opens its settings dialog. While a run is armed the accelerometer
 * listens, and a shake starts ActivityOlaColor through the host's OlaFlashSelected or
 * OlaColorSelected with the saved choice. The choice is kept in the OLA_* preferences.
 */
public class ColorSequenceFragment extends Fragment implements SensorEventListener {

    public OlaCallback listener;
    public Context hostActivity;
    public UpixPrefs dataModel;
    public final String logTag = "OlaFragment";

    public CompoundButton lightSwitch;      // flash run (CheckChangeListener 0)
    public CompoundButton onceSwitch;       // colour run (CheckChangeListener 1)
    public TextView firstText, secondText;  // run armed / not armed
    public TextView warningText;            // ola_reminder, hidden again by DelayedHideRunnable
    public int backWarningsLeft = 2;
    public int quitWarningsLeft = 2;

    public ImageView leftLightButton, centerLightButton, rightLightButton;

    // Colour dialog
    public Button confirmButton, applyButton;
    public View[] colorSwatches;
    /**
     * ARGB colours of the sequence, -1 for an empty slot. colorValues[k] is the colour of button
     * color_k (k = 1..9).
     */
    public int[] savedColors = new int[9];
    public int[] colorValues = new int[10];
    public int colorCount = 0;
    public boolean useOnceMode = false;

    public int flashMode = 1;

    public boolean suppressListener = false, suppressSwitchListener = false, colorsLoaded = false;
    public boolean flashArmed = false;      // flash run armed
    public boolean colorArmed = false;      // colour run armed
    public SensorManager sensorManager;
    public boolean sensorPaused = false;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OlaCallback, or this cast throws ClassCastException.
        listener = (OlaCallback) context;
        hostActivity = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataModel = new UpixPrefs(getActivity(), getActivity());

        colorValues[1] = getResources().getColor(R.color.primary_red);
        colorValues[2] = getResources().getColor(R.color.primary_green);
        colorValues[3] = getResources().getColor(R.color.primary_blue);
        colorValues[4] = getResources().getColor(R.color.secondary_cyan);
        colorValues[5] = getResources().getColor(R.color.secondary_yellow);
        colorValues[6] = getResources().getColor(R.color.secondary_orange);
        colorValues[7] = getResources().getColor(R.color.secondary_rose);
        colorValues[8] = getResources().getColor(R.color.secondary_light_blue);
        colorValues[9] = getResources().getColor(R.color.secondary_purple);

        // The choices ConfirmClickListener saved: OLA_COLOR_SEQUENCE is "c1,c2,...," with
        // OLA_COLOR_NB entries.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(hostActivity);
        Arrays.fill(savedColors, -1);
        colorCount = Math.min(pref.getInt("OLA_COLOR_NB", 0), savedColors.length);
        String[] sequence = pref.getString("OLA_COLOR_SEQUENCE", "").split(",");
        for (int i = 0; i < colorCount; i++) {
            savedColors[i] = Integer.parseInt(sequence[i]);
        }
        useOnceMode = pref.getBoolean("OLA_COLOR_IS_ONCE", false);
        flashMode = pref.getInt("OLA_FLASH_MODE", 1);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ola, container, false);

        lightSwitch = view.findViewById(R.id.lightSwitch);
        onceSwitch = view.findViewById(R.id.onceSwitch);
        firstText = view.findViewById(R.id.firstText);
        secondText = view.findViewById(R.id.secondText);
        warningText = view.findViewById(R.id.warningText);
        leftLightButton = view.findViewById(R.id.leftLightButton);
        centerLightButton = view.findViewById(R.id.centerLightButton);
        rightLightButton = view.findViewById(R.id.rightLightButton);

        lightSwitch.setOnCheckedChangeListener(new CheckChangeListener(0, this));
        onceSwitch.setOnCheckedChangeListener(new CheckChangeListener(1, this));
        view.findViewById(R.id.colorsButton).setOnClickListener(new SettingsClickListener(this, 1));
        view.findViewById(R.id.flashModeButton).setOnClickListener(new SettingsClickListener(this, 2));
        leftLightButton.setOnClickListener(new SettingsClickListener(this, 3));
        centerLightButton.setOnClickListener(new SettingsClickListener(this, 4));
        rightLightButton.setOnClickListener(new SettingsClickListener(this, 5));
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The lights play their preview once, on the first visit of the screen.
        if (listener.OlaFragFirstLoad()) {
            startFlashAnimations(this);
        }
    }

    // -------------------------------------------------------------------------------------------
    // Dialogs
    // -------------------------------------------------------------------------------------------
    public void showColorDialog(Activity activity, Context context) {
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_ola_colors, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setCancelable(false);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        // Buttons color_1..color_9 add their colour to the sequence
        int[] colorButtons = {R.id.color_1, R.id.color_2, R.id.color_3, R.id.color_4, R.id.color_5,
                R.id.color_6, R.id.color_7, R.id.color_8, R.id.color_9};
        for (int k = 1; k <= colorButtons.length; k++) {
            View colorButton = dialogView.findViewById(colorButtons[k - 1]);
            colorButton.setBackgroundColor(colorValues[k]);
            colorButton.setOnClickListener(new SettingsClickListener(this, 0));
        }

        // One swatch per slot of the sequence, shown while the slot holds a colour
        LinearLayout swatchRow = dialogView.findViewById(R.id.colorSwatches);
        colorSwatches = new View[Math.min(swatchRow.getChildCount(), savedColors.length)];
        for (int i = 0; i < colorSwatches.length; i++) {
            colorSwatches[i] = swatchRow.getChildAt(i);
            if (i < colorCount) {
                colorSwatches[i].setBackgroundColor(savedColors[i]);
                colorSwatches[i].setVisibility(View.VISIBLE);
            } else {
                colorSwatches[i].setVisibility(View.GONE);
            }
        }

        RadioGroup onceGroup = dialogView.findViewById(R.id.onceGroup);
        onceGroup.check(useOnceMode ? R.id.radio_btn1 : R.id.radio_btn2);
        onceGroup.setOnCheckedChangeListener(new RadioCheckListener(this, 0));

        // applyButton reads "apply" with colours and "cancel" without, and saves the sequence
        // (empty: the colour run is turned off); confirmButton, enabled while there is a colour,
        // takes the last one back.
        applyButton = dialogView.findViewById(R.id.applyButton);
        applyButton.setText(getResources().getString(colorCount > 0 ? R.string.action_apply : R.string.action_cancel));
        applyButton.setOnClickListener(new ConfirmClickListener(this, dialog, 1));
        confirmButton = dialogView.findViewById(R.id.confirmButton);
        confirmButton.setEnabled(colorCount > 0);
        confirmButton.setOnClickListener(new ConfirmClickListener(this, dialog, 0));

        dialog.show();
    }

    public void showFlashDialog(Activity activity, Context context) {
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_ola_flash, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setCancelable(false);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        RadioGroup modeGroup = dialogView.findViewById(R.id.modeGroup);
        modeGroup.check(flashMode == 3 ? R.id.mode_btn3 : (flashMode == 2 ? R.id.mode_btn2 : R.id.mode_btn1));
        modeGroup.setOnCheckedChangeListener(new RadioCheckListener(this, 1));

        dialogView.findViewById(R.id.flashOkButton).setOnClickListener(new ConfirmClickListener(this, dialog, 2));

        dialog.show();
    }

    /**
     * Plays the LoadingAnimation preview on the three lights, each starting 250 ms after the
     * previous one, like a wave.
     */
    public static void startFlashAnimations(ColorSequenceFragment fragment) {
        ImageView[] lights = {fragment.leftLightButton, fragment.centerLightButton, fragment.rightLightButton};
        for (int i = 0; i < lights.length; i++) {
            LoadingAnimation anim = new LoadingAnimation(fragment, 250 * i, fragment.getActivity());
            lights[i].setImageDrawable(anim);
            anim.setOneShot(true);
            anim.start();
        }
    }

    // -------------------------------------------------------------------------------------------
    // Shake detection
    // -------------------------------------------------------------------------------------------
    public boolean registerSensors() {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            return false;
        }
        sensorPaused = false;
        return sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void unregisterSensors() {
        sensorManager.unregisterListener(this);
    }

    public boolean isOlaRunning() {
        return flashArmed || colorArmed;
    }

    // The armed flags stay set, so that MainActivity.onResume can register the sensors again.
    public void stopOla() {
        unregisterSensors();
        sensorPaused = true;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (sensorPaused) {
            return;
        }
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // A shake of more than 2.5 g starts the armed run, once, until the sensors are
        // registered again.
        if (Math.sqrt(gX * gX + gY * gY + gZ * gZ) > 2.5) {
            if (flashArmed) {
                sensorPaused = true;
                listener.OlaFlashSelected(flashMode);
            } else if (colorArmed && colorCount > 0) {
                sensorPaused = true;
                listener.OlaColorSelected(colorCount, savedColors, useOnceMode);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
