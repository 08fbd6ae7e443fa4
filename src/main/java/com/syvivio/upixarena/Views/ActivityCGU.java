/*
 * Shows an acceptance screen whose layout depends on the boolean IS_FROM_MAIN extra. When it is
 * true, the accept switch is hidden and a decline button is shown. Otherwise the switch is shown,
 * unchecked and enabled, and the decline button is hidden. Three images are made transparent in
 * onCreate and fade in on every onResume. Switch and button events go to CheckChangeListener and
 * CguClickListener, which receive this activity along with an integer code.
 */
package com.syvivio.upixarena.Views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SwitchCompat;

import com.syvivio.upixarena.Model.ContextInvalidationListener;
import com.syvivio.upixarena.R;

import androidx.appcompat.app.AppCompatActivity;
import app.ui.dialog.Dialogs;
import storage.LogoStore;

public class ActivityCGU extends AppCompatActivity implements ContextInvalidationListener {

    public final String screenTag = "CGU";

    public SwitchCompat acceptSwitch;
    public Button agreeButton;
    public Button declineButton;
    public ImageView firstImage;
    public ImageView secondImage;
    public ImageView thirdImage;

    public boolean isFromMain;
    public ProgressBar progressBar;

    @Override
    public final void onCreate(final Bundle bundle) {

        super.onCreate(bundle);

        // Replaces the static context held by LogoStore with this activity each time the screen is
        // created.
        LogoStore.appContext = this;
        boolean enabled = Dialogs.hasPremiumAccess;

        final Bundle extras = getIntent().getExtras();
        // With no extras, isFromMain keeps its default of false, so the switch layout is used.
        if (extras != null)
            isFromMain = extras.getBoolean("IS_FROM_MAIN");

        setContentView(R.layout.activity_cgu);

        this.acceptSwitch = (SwitchCompat) findViewById(R.id.switch_cgu_accept);
        this.agreeButton = (Button) findViewById(R.id.button_cgu_agree);
        this.declineButton = (Button) findViewById(R.id.button_cgu_decline);

        this.firstImage = (ImageView) findViewById(R.id.imageview_cgu_00);
        this.secondImage = (ImageView) findViewById(R.id.imageview_cgu_01);
        this.thirdImage = (ImageView) findViewById(R.id.imageview_cgu_02);

        // The images start fully transparent so they stay hidden until the onResume fade-in raises
        // them to 1.
        firstImage.setAlpha(0.0F);
        secondImage.setAlpha(0.0F);
        thirdImage.setAlpha(0.0F);

        if (isFromMain) {
            acceptSwitch.setVisibility(View.INVISIBLE);
            declineButton.setVisibility(View.VISIBLE);
            // Each mode gives the agree button its own text colour.
            agreeButton.setTextColor(getResources().getColor(R.color.medfont));
        } else {
            agreeButton.setTextColor(getResources().getColor(R.color.fontstd));
            acceptSwitch.setVisibility(View.VISIBLE);
            declineButton.setVisibility(View.INVISIBLE);
            acceptSwitch.setChecked(false);
            acceptSwitch.setEnabled(true);
        }

        this.progressBar = (ProgressBar) findViewById(R.id.progressbar_cgu_loading);
        // The progress bar starts hidden. SRC_IN tints only the pixels the spinner actually draws.
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.medfont83), PorterDuff.Mode.SRC_IN);

        // The switch uses code 2, agree uses 0 and decline uses 1, so all three listeners can
        // reach the same public fields.
        acceptSwitch.setOnCheckedChangeListener(new CheckChangeListener(2, this));
        agreeButton.setOnClickListener(new CguClickListener(this, 0));
        declineButton.setOnClickListener(new CguClickListener(this, 1));
    }

    @Override
    public final void onResume() {

        // All three fades last 1000 ms with start delays of 250, 750 and 1250 ms, so each image
        // begins 500 ms after the previous one and the last is fully visible 2250 ms after start.
        final ObjectAnimator firstAnimator = ObjectAnimator.ofFloat(firstImage, "alpha", new float[]{0.0F, 1.0F});
        firstAnimator.setDuration(1000L);
        firstAnimator.setStartDelay(250L);

        final ObjectAnimator secondAnimator = ObjectAnimator.ofFloat(secondImage, "alpha", new float[]{0.0F, 1.0F});
        secondAnimator.setDuration(1000L);
        secondAnimator.setStartDelay(750L);

        final ObjectAnimator thirdAnimator = ObjectAnimator.ofFloat(thirdImage, "alpha", new float[]{0.0F, 1.0F});
        thirdAnimator.setDuration(1000L);
        thirdAnimator.setStartDelay(1250L);

        final AnimatorSet animatorSet = new AnimatorSet();
        // with() starts all three together, so the staggering comes only from the start delays.
        animatorSet.play(firstAnimator).with(secondAnimator).with(thirdAnimator);
        animatorSet.start();

        super.onResume();
    }

    /**
     * Nothing needs to be reset on this screen when the context is invalidated.
     */
    @Override
    public final void invalidateUpixContextCallback() {

    }
}
