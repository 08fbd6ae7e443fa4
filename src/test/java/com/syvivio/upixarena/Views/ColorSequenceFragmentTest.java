/*
 * Tests the Ola tab of MainActivity and the ActivityOlaColor run that it launches. The tab's
 * dialogs write the colour list, the once flag and the flash mode to the default
 * SharedPreferences, and the tab's switches and preview animations show them. A simulated
 * accelerometer event then starts ActivityOlaColor with those choices as intent extras.
 * Robolectric shadows supply the accelerometer, the camera torch and the vibrator, and
 * TestHost.pass moves the clock so frame, blink and warning timings can be checked. olaTab(true)
 * must come before any shake, because shake asks the SensorManager for the accelerometer that
 * olaTab adds.
 */
package com.syvivio.upixarena.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Vibrator;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvivio.upixarena.R;
import com.syvivio.upixarena.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** The Ola tab arms a colour or flash run, and a shake starts it. */
@RunWith(RobolectricTestRunner.class)
public class ColorSequenceFragmentTest {

    /** MainActivity on its Ola tab; the host phone has an accelerometer when asked. */
    static MainActivity olaTab(boolean accelerometer) {
        MainActivity a = SavedPlace.start(1500, true).get();
        if (accelerometer) {
            // The sensor is added after start but before the tab opens, so it is already there
            // when the tab sets itself up.
            shadowOf(sensors(a)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        // res_tmap switches the main screen to the Ola tab. The 300 ms pass lets the fragment
        // change finish.
        a.findViewById(R.id.res_tmap).performClick();
        TestHost.pass(300);
        return a;
    }

    static SensorManager sensors(MainActivity a) {
        return (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
    }

    /** The phone is shaken with this acceleration (in g). */
    static void shake(MainActivity a, float g) {
        SensorManager sm = sensors(a);
        // The acceleration is put on the y axis only, as g times GRAVITY_EARTH. With g = 3 that is
        // about 29.4 m/s². The tests show that 1.5 g starts nothing and 3 g starts an armed run.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0f, g * SensorManager.GRAVITY_EARTH, 0f}).build());
        TestHost.pass(100);
    }

    static void tap(Dialog d, int id) {
        // The 100 ms pass lets each dialog click take effect before the next one.
        d.findViewById(id).performClick();
        TestHost.pass(100);
    }

    @Test
    public void chosenColoursAreArmedAndAShakeStartsTheirColourRun() {
        MainActivity a = olaTab(true);
        a.findViewById(R.id.colorsButton).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // color_1 and then color_3 are picked, and they are read back below in that order as red
        // then blue.
        tap(d, R.id.color_1);
        tap(d, R.id.color_3);
        // radio_btn1 picks a single run, which is read back as OLA_COLOR_IS_ONCE true and a
        // checked onceSwitch.
        tap(d, R.id.radio_btn1);
        tap(d, R.id.applyButton);
        assertFalse(d.isShowing());

        int red = a.getResources().getColor(R.color.primary_red);
        int blue = a.getResources().getColor(R.color.primary_blue);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
        assertEquals(2, p.getInt("OLA_COLOR_NB", 0));
        // The sequence is stored as colour ints, each followed by a comma, so two colours leave a
        // trailing comma.
        assertEquals(red + "," + blue + ",", p.getString("OLA_COLOR_SEQUENCE", ""));
        assertTrue(p.getBoolean("OLA_COLOR_IS_ONCE", false));
        assertTrue(((CompoundButton) a.findViewById(R.id.onceSwitch)).isChecked());
        assertEquals(View.VISIBLE, a.findViewById(R.id.firstText).getVisibility());
        // the lights preview the sequence: ramp up, one 750 ms frame per colour, ramp down
        AnimationDrawable preview = (AnimationDrawable) ((ImageView) a.findViewById(R.id.centerLightButton)).getDrawable();
        // With two colours, 8 of the 10 frames belong to the ramps, and frame index 5 falls on a
        // 750 ms colour frame.
        assertEquals(10, preview.getNumberOfFrames());
        assertEquals(750, preview.getDuration(5));

        shake(a, 3f);
        // A 3 g shake on an armed tab starts an explicit intent to ActivityOlaColor. The intent
        // carries the count, the colour ints in the chosen order and the once flag.
        Intent run = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityOlaColor.class.getName(), run.getComponent().getClassName());
        assertTrue(run.getBooleanExtra("IS_OLA_COLOR", false));
        assertEquals(2, run.getIntExtra("OLA_COLOR_NB", 0));
        assertEquals(red, run.getIntArrayExtra("OLA_COLOR_SEQUENCE")[0]);
        assertEquals(blue, run.getIntArrayExtra("OLA_COLOR_SEQUENCE")[1]);
        assertTrue(run.getBooleanExtra("OLA_COLOR_ONCE", false));

        // ActivityOlaColor shows the colours in turn, once, then vibrates and ends
        ActivityOlaColor ola = Robolectric.buildActivity(ActivityOlaColor.class, run).setup().get();
        View screen = ola.findViewById(R.id.backgroundView);
        assertEquals(red, ((ColorDrawable) screen.getBackground()).getColor());
        // Each colour holds for about 750 ms, so 800 ms moves from red to blue. Another 800 ms
        // ends the run, since once allows no second loop.
        TestHost.pass(800);
        assertEquals(blue, ((ColorDrawable) screen.getBackground()).getColor());
        assertFalse(ola.isFinishing());
        TestHost.pass(800);
        assertTrue(ola.isFinishing());
        // getMilliseconds gives the length of the last vibration: 100 ms at the end of the run.
        assertEquals(100, shadowOf((Vibrator) ola.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void theFlashRunBlinksTheTorchInTheChosenModeAndBackPressesWarnThenStopIt() {
        MainActivity a = olaTab(true);
        a.findViewById(R.id.lightSwitch).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // mode_btn2 stores flash mode 2, which the left light preview shows as 16 frames.
        tap(d, R.id.mode_btn2);
        tap(d, R.id.flashOkButton);
        assertFalse(d.isShowing());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(a).getInt("OLA_FLASH_MODE", 0));
        assertEquals(16, ((AnimationDrawable) ((ImageView) a.findViewById(R.id.leftLightButton)).getDrawable()).getNumberOfFrames());
        shake(a, 3f);
        Intent run = shadowOf(a).getNextStartedActivity();
        // The default here is true, so reading false shows that the extra was sent as false for a
        // flash run.
        assertFalse(run.getBooleanExtra("IS_OLA_COLOR", true));
        assertEquals(2, run.getIntExtra("OLA_MODE_FLASH", 0));

        // host part: a back camera with a flash
        CameraManager cm = (CameraManager) a.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // The flash camera is added before the activity is built, because whether there is a flash
        // is settled at setup.
        shadowOf(cm).addCamera("0", flash);
        ActivityOlaColor ola = Robolectric.buildActivity(ActivityOlaColor.class, run).setup().get();
        assertTrue(shadowOf(cm).getTorchMode("0"));
        // In mode 2 the torch is on at setup, off by 550 ms and on again by 1050 ms.
        TestHost.pass(550);
        assertFalse(shadowOf(cm).getTorchMode("0"));
        TestHost.pass(500);
        assertTrue(shadowOf(cm).getTorchMode("0"));
        TextView warning = ola.findViewById(R.id.countdownText);
        // Three back presses are needed. The first two only count down 2 and then 1 in
        // countdownText, and the third finishes the activity.
        ola.onBackPressed();
        assertEquals(ola.getString(R.string.avisos_stop_6, 2), warning.getText().toString());
        ola.onBackPressed();
        assertEquals(ola.getString(R.string.avisos_stop_6, 1), warning.getText().toString());
        assertFalse(ola.isFinishing());
        ola.onBackPressed();
        assertTrue(ola.isFinishing());
        TestHost.pass(600);
        // 600 ms after finishing the torch is still off, so no blink step turned it back on.
        assertFalse(shadowOf(cm).getTorchMode("0"));

        // leaving another way, as a rotation does, switches it off too and stops the blinking
        ActivityController<ActivityOlaColor> turned = Robolectric.buildActivity(ActivityOlaColor.class, run).setup();
        // A second activity on the same intent is ended through pause, stop and destroy without
        // any back press.
        turned.pause().stop().destroy();
        assertFalse(shadowOf(cm).getTorchMode("0"));
        TestHost.pass(1100);
        // 1100 ms covers more than one on/off period, and the torch stays off, so the blink timer
        // was stopped as well.
        assertFalse(shadowOf(cm).getTorchMode("0"));

        // a phone without a flash only says so
        shadowOf(cm).removeCamera("0");
        // With camera 0 removed there is no flash, so the run only shows the lightmode_5 text and
        // hides lightIcon.
        ActivityOlaColor none = Robolectric.buildActivity(ActivityOlaColor.class, run).setup().get();
        assertEquals(none.getString(R.string.lightmode_5), ((TextView) none.findViewById(R.id.lightText)).getText().toString());
        assertEquals(View.INVISIBLE, none.findViewById(R.id.lightIcon).getVisibility());
    }

    @Test
    public void onAnArmedOlaTabBackAndTabPressesWarnTwiceThenStopTheRun() {
        MainActivity a = olaTab(true);
        CompoundButton light = a.findViewById(R.id.lightSwitch);
        TextView warning = a.findViewById(R.id.warningText);
        light.performClick();
        // Arms a flash run in the mode already selected, which is the state the back-press
        // warnings need.
        tap(ShadowDialog.getLatestDialog(), R.id.flashOkButton);
        a.onBackPressed();
        assertEquals(a.getString(R.string.ola_reminder, 2), warning.getText().toString());
        a.onBackPressed();
        assertEquals(a.getString(R.string.ola_reminder, 1), warning.getText().toString());
        // After 3 s with no press the warning hides and the countdown starts again from 2.
        TestHost.pass(3000);
        assertEquals(View.INVISIBLE, warning.getVisibility());
        a.onBackPressed();
        assertEquals(a.getString(R.string.ola_reminder, 2), warning.getText().toString());
        a.onBackPressed();
        assertTrue(light.isChecked());
        // The third press in a row disarms the run. The switch unchecks, every sensor listener is
        // gone and the screen goes back to HomeFragment.
        a.onBackPressed();
        TestHost.pass(300);
        assertFalse(light.isChecked());
        assertTrue(shadowOf(sensors(a)).getListeners().isEmpty());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.place_frag) instanceof HomeFragment);

        // leaving the tab for another one has its own warnings
        a.findViewById(R.id.res_tmap).performClick();
        TestHost.pass(300);
        a.findViewById(R.id.lightSwitch).performClick();
        tap(ShadowDialog.getLatestDialog(), R.id.flashOkButton);
        warning = a.findViewById(R.id.warningText);
        // Each tap on the res_cmap tab counts like a back press: 2, then 1, and the third tap
        // leaves for BannerFragment with the listeners removed.
        a.findViewById(R.id.res_cmap).performClick();
        assertEquals(a.getString(R.string.ola_reminder, 2), warning.getText().toString());
        a.findViewById(R.id.res_cmap).performClick();
        assertEquals(a.getString(R.string.ola_reminder, 1), warning.getText().toString());
        a.findViewById(R.id.res_cmap).performClick();
        TestHost.pass(300);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.place_frag) instanceof BannerFragment);
        assertTrue(shadowOf(sensors(a)).getListeners().isEmpty());
    }

    @Test
    public void onlyAStrongShakeOfAnArmedRunStartsItOnceAndAPhoneWithoutAccelerometerCannotArm() {
        MainActivity a = olaTab(true);
        // Unarmed, even a 3 g shake starts nothing.
        shake(a, 3f);
        assertNull(shadowOf(a).getNextStartedActivity());
        CompoundButton light = a.findViewById(R.id.lightSwitch);
        light.performClick();
        tap(ShadowDialog.getLatestDialog(), R.id.flashOkButton);
        // 1.5 g is too weak to start the armed run.
        shake(a, 1.5f);
        assertNull(shadowOf(a).getNextStartedActivity());
        shake(a, 3f);
        assertEquals(ActivityOlaColor.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // A second strong shake starts nothing, so one arming gives one run.
        shake(a, 3f);
        assertNull(shadowOf(a).getNextStartedActivity());

        // The switch is turned off first, so the next click tries to arm again on a phone that no
        // longer has an accelerometer.
        light.performClick();
        shadowOf(sensors(a)).removeSensor(sensors(a).getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        Dialog before = ShadowDialog.getLatestDialog();
        light.performClick();
        assertFalse(light.isChecked());
        // The latest dialog is still the same instance, so no flash dialog opened and the switch
        // stayed off.
        assertTrue(before == ShadowDialog.getLatestDialog());
    }

    @Test
    public void theSavedChoicesAreReadBackAndUndoingEveryColourTurnsTheColourRunOff() {
        Context c = RuntimeEnvironment.getApplication();
        int green = c.getResources().getColor(R.color.primary_green);
        int purple = c.getResources().getColor(R.color.secondary_purple);
        // The choices are saved before olaTab so that the tab and its dialogs read them back.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("OLA_COLOR_NB", 2)
                .putString("OLA_COLOR_SEQUENCE", green + "," + purple + ",").putBoolean("OLA_COLOR_IS_ONCE", false)
                .putInt("OLA_FLASH_MODE", 3).commit();
        MainActivity a = olaTab(true);
        a.findViewById(R.id.flashModeButton).performClick();
        Dialog flash = ShadowDialog.getLatestDialog();
        // Saved mode 3 shows as mode_btn3 checked.
        assertTrue(((CompoundButton) flash.findViewById(R.id.mode_btn3)).isChecked());
        tap(flash, R.id.flashOkButton);

        a.findViewById(R.id.colorsButton).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup swatches = d.findViewById(R.id.colorSwatches);
        assertEquals(green, ((ColorDrawable) swatches.getChildAt(0).getBackground()).getColor());
        assertEquals(purple, ((ColorDrawable) swatches.getChildAt(1).getBackground()).getColor());
        // Only two colours were saved, so the third swatch is hidden. OLA_COLOR_IS_ONCE false
        // shows as radio_btn2 checked.
        assertEquals(View.GONE, swatches.getChildAt(2).getVisibility());
        assertTrue(((CompoundButton) d.findViewById(R.id.radio_btn2)).isChecked());
        TextView apply = d.findViewById(R.id.applyButton);
        assertEquals(a.getString(R.string.action_apply), apply.getText().toString());

        // Each confirmButton tap removes the last colour. The first tap hides swatch 1 and leaves
        // only green, and onceSwitch stays on.
        tap(d, R.id.confirmButton);
        assertEquals(View.GONE, swatches.getChildAt(1).getVisibility());
        CompoundButton once = a.findViewById(R.id.onceSwitch);
        assertTrue(once.isChecked());
        // The second tap removes the last colour left. The switch turns off, confirmButton is
        // disabled and applyButton reads as cancel.
        tap(d, R.id.confirmButton);
        assertFalse(once.isChecked());
        assertFalse(d.findViewById(R.id.confirmButton).isEnabled());
        assertEquals(a.getString(R.string.action_cancel), apply.getText().toString());
        tap(d, R.id.applyButton);
        assertFalse(d.isShowing());
        // Applying with no colours saves a count of 0, and the tab shows secondText.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(a).getInt("OLA_COLOR_NB", -1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.secondText).getVisibility());
    }
}
