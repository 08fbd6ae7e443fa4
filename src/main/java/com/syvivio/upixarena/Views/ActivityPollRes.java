/*
 * Shows a poll result screen whose three image buttons and quit button all report to one
 * ViewClickListener built with code 2 and this activity.
 */
package com.syvivio.upixarena.Views;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import com.syvivio.upixarena.R;

// ------------------------------------------------------------------------------------------
// Cette activité simple gère l'affichage (.xml) du résultat d'un sondage
//
// ------------------------------------------------------------------------------------------
public class ActivityPollRes extends AppCompatActivity
{
  /**
   * Created as a field, so the listener exists before onCreate runs and a single instance serves
   * the whole activity.
   */
  public final ViewClickListener clickRouter = new ViewClickListener(2, this);
  // ------------------------------------------------------------------------------------------
  // -- onCreate()
  //
  // ------------------------------------------------------------------------------------------
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_poll_res);

    // récup des boutons
    ImageButton btn27 = findViewById(R.id.btn27);
    ImageButton btn29 = findViewById(R.id.btn29);
    ImageButton btn31 = findViewById(R.id.btn31);
    Button      btnQuit  = findViewById(R.id.btnQuit);

    // Même listener pour chaque bouton
    btn27.setOnClickListener(clickRouter);
    btn29.setOnClickListener(clickRouter);
    btn31.setOnClickListener(clickRouter);
    btnQuit.setOnClickListener(clickRouter);

  }
}
