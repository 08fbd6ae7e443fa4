package com.syvivio.upixarena.Views;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.syvivio.upixarena.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void launcherShowsVersionLabel() {
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        TextView label = activity.findViewById(R.id.textView_version_name);
        assertEquals("1.0 (37)", label.getText().toString());
    }
}
