/*
 * Schedules a music track so that it lands on a target moment of a shared reference clock, and
 * shows that clock with its target marks. onCreate reads the caller's extras (reference time,
 * animation number, start rule, length) and looks up a raw MP3 named from the event and animation.
 * It then derives the clock marks from startMode and posts the ClockTick task for the next whole
 * reference second. computeDelay writes delaySeconds, which scheduleTick, scheduleSeek and
 * scheduleMediaAlarms turn into tasks posted on separate Handlers. cleanup cancels those tasks and
 * releases the players, then either saves the latency and finishes or resets to the idle view.
 */
package com.syvivio.upixarena.Views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import androidx.appcompat.app.AppCompatActivity;
import com.syvivio.upixarena.R;
import app.ui.dialog.Dialogs;

// ------------------------------------------------------------------------------------------
// -- Activité du mode MC
// --
// ------------------------------------------------------------------------------------------
public class ActivityMCmode extends AppCompatActivity
{
  public ClockMC clock;                        // The clock view
  public TextView statusText;
  public ImageView animImage;                // The animated image
  public TextView animInfoText;              // "Anim mm:ss  MP3 mm:ss"
  public Button countButton;
  public Button startButton;
  public Button beginButton;
  public Button armButton;
  public TextView airplaneWarningText;
  public Button testButton;
  public TextView resultText;
  public TextView latencyText;

  /**
   * Seconds to wait until the next target moment. Only computeDelay writes it, and scheduleTick,
   * scheduleSeek and scheduleMediaAlarms read it, so computeDelay has to run first; arguments
   * matching no branch there leave the old value.
   */
  public double delaySeconds;
  public int    pendingCount;

  public float level;

  public ActivityMCmode activity;

  public long startTime;

  public int sequenceStep;
  public int audioResId;
  /**
   * Player for the event's track. Without a raw resource it stays the blank player built in
   * onCreate; cleanup releases it and, unless exiting, recreates it when the resource exists.
   */
  public MediaPlayer mp3Player;

  public boolean armed;
  public boolean ready;
  public boolean pendingStart;
  public boolean active;
  public Vibrator vibrator;
  /**
   * Separate player whose position scheduleSeek moves and whose length it checks. onCreate builds
   * it only for startMode -1, while cleanup recreates it whenever the resource exists.
   */
  public MediaPlayer startPlayer;
  /**
   * Elapsed-realtime reference: scheduleTick sets it to now plus the delay, and scheduleSeek sets
   * it to the instant matching track position zero, shifted by the latency.
   */
  public long nextTickTime;
  /**
   * Output latency in ms, subtracted from or added to the audio timings. It is read from the
   * MP3_LATENCY_MS preference with 500 as default and written back only by cleanup when exiting is
   * set.
   */
  public int latencyMs;
  public MediaPlayer extraPlayer;

  // ------------------
  public int  animNumber = 0;
  /**
   * refTime was the reference-clock value at elapsed-realtime elapseTime, so the current reference
   * time is rebuilt each time as elapsedRealtime() - elapseTime + refTime, independent of the
   * device wall clock.
   */
  public long elapseTime = 0;
  public long refTime    = 0;
  /**
   * Start rule: 0 to 59 targets that second of each minute, -1 is autostart, and 100 and above
   * encodes a period of startMode - 100 seconds.
   */
  public int  startMode = 0;
  /**
   * Animation length in ms, compared with the track length in onCreate and used as the seek base
   * in scheduleSeek.
   */
  public int  lengthMs  = 0;

  /**
   * Each kind of posted task has its own Handler so that cleanup can cancel them by clearing each
   * queue.
   */
  public final Handler tickHandler  = new Handler();
  public final Handler vibrateHandler = new Handler();
  public final Handler stopHandler = new Handler();
  public final Handler playHandler = new Handler();
  public final Handler seekHandler = new Handler();
  // ------------------

  // Stop flag
  public Boolean stopFlag = false;

  public final int calibrationMs = 5000;     // 5 secondes
  public final Handler lateHandler = new Handler();

  public final String[] colorSequence = {
    "#FF0000", "#000001",
    "#FFFFFF", "#000001",
    "#FFFFFF", "#000001",
    "#FFFFFF", "#000001",
    "#FF0000", "#000001"
  };

  public final int[] durationSequence = {100, 900, 100, 900, 100, 900, 100, 900, 100, 900};
  /**
   * Running sums of durationSequence, filled in onCreate.
   */
  public int[] cumulativeDelays;   // calculé au démarrage

  public final Handler flashHandler = new Handler();

  /**
   * Clock marks in seconds; stays null when startMode matches none of the three ranges.
   */
  public float markPositions[];

  public boolean firstStart = true;
  /**
   * Chooses the cleanup branch: true saves the latency and finishes, false resets to the idle
   * state.
   */
  public boolean exiting = false;

  // ------------------------------------------------------------------------------------------
  // -- onCreate
  // --
  // ------------------------------------------------------------------------------------------
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mcmode);

    String pixName = "";
    String eventId = "";

    // Without extras the timing fields keep their zero defaults and the two strings stay empty.
    Bundle extras = getIntent().getExtras();
    if (extras != null)
    {
      elapseTime = extras.getLong("MC_ELAPSE_TIME");
      refTime    = extras.getLong("MC_REF_TIME");
      animNumber = extras.getInt ("MC_NUMERO_ANIM");
      startMode  = extras.getInt ("MC_START");
      lengthMs   = extras.getInt ("MC_LENGTH");
      // getString yields null for a missing key, which the pixName check below handles.
      pixName    = extras.getString("MC_PIX_NAME");
      eventId    = extras.getString("MC_EVT_ID");
    }

    activity = this;
    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

    ImageButton clockButton = findViewById(R.id.clockButton);
    ImageButton cronoButton = findViewById(R.id.cronoButton);

    Button lancerButton = findViewById(R.id.lancerButton);
    lancerButton.setVisibility(View.GONE);                // masqué
    testButton    = findViewById(R.id.testButton);
    Button resetButton = findViewById(R.id.resetButton);
    TextView titleText = findViewById(R.id.titleText);
    titleText.setTextColor(getResources().getColor(R.color.MC));
    ImageButton backButton   = findViewById(R.id.backButton);
    startButton  = findViewById(R.id.startButton);
    beginButton  = findViewById(R.id.beginButton);
    armButton    = findViewById(R.id.armButton);
    statusText   = findViewById(R.id.statusText);
    airplaneWarningText = findViewById(R.id.airplaneWarningText);
    airplaneWarningText.setVisibility(View.INVISIBLE);
    clock        = findViewById(R.id.clock);
    countButton  = findViewById(R.id.countButton);
    animImage    = findViewById(R.id.animImage);
    TextView animNameText = findViewById(R.id.animNameText);
    animInfoText = findViewById(R.id.animInfoText);
    resultText   = findViewById(R.id.resultText);
    latencyText  = findViewById(R.id.latencyText);

    // Charger la latence sauvegardée (défaut 500 ms)
    latencyMs = PreferenceManager.getDefaultSharedPreferences(activity)
      .getInt("MP3_LATENCY_MS", 500);

    // Starts as a blank player and is replaced below only when the track resource exists.
    mp3Player       = new MediaPlayer();

    // startPlayer is built only for autostart; otherwise it stays null until cleanup.
    if(startMode==-1) startPlayer = new MediaPlayer();

    // MP3 de l'animation pour cet évènement
    audioResId = 0;
    // getIdentifier returns 0 when no raw resource has that name; for example, event id 12 and
    // animation 3 look up mp3_ev12_3. Every later track branch tests audioResId != 0.
    audioResId = getResources().getIdentifier("mp3_ev" + eventId + "_" + animNumber, "raw", getPackageName());

    // Vérifier si le MP3 existe
    ready        = false;
    active       = false;
    pendingStart = false;
    armed        = false;

    if (audioResId != 0)
    {
      // The blank players are released before create replaces them.
      mp3Player.release();
      mp3Player = MediaPlayer.create(activity, audioResId);

      // Copie dédiée au mode autostart
      if(startMode==-1)                                                 // Autostart
      {
        startPlayer.release();
        startPlayer = MediaPlayer.create(activity, audioResId);
      }
    }

    // Hides the test-result widgets, and labels or hides the test button depending on whether a
    // track exists.
    showStartButtons();

    // Calcul des délais cumulés (méthode itérative)
    cumulativeDelays = new int[durationSequence.length];
    // Example: durations 100, 900, 100, … give 100, 1000, 1100, 2000, … up to 5000 in the last
    // slot.
    cumulativeDelays[0] = durationSequence[0];
    for (int i = 1; i < durationSequence.length; i++)
    {
      cumulativeDelays[i] = cumulativeDelays[i - 1] + durationSequence[i];
    }

    updateButtonLabels();

    // Autostart fullscreen sans controle par la MC
    if(startMode==-1)
    {
      animImage.setVisibility(VISIBLE);
    }

    if (pixName != null)
    {
      // Underscores in the name become spaces for display.
      String formatted = pixName.replace("_", " ");
      animNameText.setText(formatted);
    }

    // ---- Durée vécue "m:ss" ----
    if (lengthMs > 0)
    {
      // Example: lengthMs 125 400 gives 125 s, shown as 2:05; integer division drops the 400 ms.
      int totalSeconds = lengthMs / 1000;
      int minutes      = totalSeconds / 60;
      int seconds      = totalSeconds % 60;

      int musicMin = 0;
      int musicSec = 0;
      // getDuration is in ms; when it is not positive the MP3 part shows 0:00.
      int musicDurationMs = mp3Player.getDuration();
      if (musicDurationMs > 0)
      {
        int musicTotalSec = musicDurationMs / 1000;
        musicMin = musicTotalSec / 60;
        musicSec = musicTotalSec % 60;
      }

      String info = String.format("Anim %d:%02d  MP3 %d:%02d",
        minutes, seconds, musicMin, musicSec);
      animInfoText.setText(info);

      // Example: a 125 400 ms animation against a 120 000 ms track gives diffMs 5 400 and a toast.
      // A longer or equal track shows nothing, and without a track no toast appears.
      int diffMs = lengthMs - musicDurationMs;
      if (diffMs > 0 && audioResId!=0 )
      {
        Dialogs.showToast(activity, String.format("MP3 trop court de %d ms", diffMs));
      }
    }

    // Fuseau
    final TimeZone timeZone = TimeZone.getDefault();
    // The offset for the current instant, daylight saving included, is taken once here and handed
    // to ClockTick.
    final int gmtOffsetMs = timeZone.getOffset(new Date().getTime());

    // -------------------- Gestion des listeners ------------------------------

    // Bouton retour
    backButton.setOnClickListener(new ModeClickListener(this, 0));

    // Every button gets its own ModeClickListener, told apart only by the code 0 to 8;
    // lancerButton is hidden above but still wired.
    lancerButton.setOnClickListener(new ModeClickListener(this, 1));

    startButton.setOnClickListener(new ModeClickListener(this, 2));

    beginButton.setOnClickListener(new ModeClickListener(this, 3));

    testButton.setOnClickListener(new ModeClickListener(this, 4));

    resetButton.setOnClickListener(new ModeClickListener(this, 5));

    // Bouton Horloge
    clockButton.setOnClickListener(new ModeClickListener(this, 6));

    // Bouton Chrono
    cronoButton.setOnClickListener(new ModeClickListener(this, 7));

    // Bouton Count
    countButton.setText(Integer.toString(animNumber));
    // Only animation numbers 1 to 4 get a coloured ellipse; other numbers keep the layout's
    // background.
    if(animNumber==1)  countButton.setBackgroundResource(R.drawable.ellipse_c1);
    if(animNumber==2)  countButton.setBackgroundResource(R.drawable.ellipse_c2);
    if(animNumber==3)  countButton.setBackgroundResource(R.drawable.ellipse_c3);
    if(animNumber==4)  countButton.setBackgroundResource(R.drawable.ellipse_c4);
    countButton.setOnClickListener(new ModeClickListener(this, 8));

    // ----------------------------------------------------------------------------
    // Analyse de startMode pour déterminer les marqueurs de l'horloge
    // ----------------------------------------------------------------------------
    if (0 <= startMode && startMode <= 59)    // Mode seconde fixe
    {
      // Fixed-second rule: one mark, also set as the clock's highlighted value.
      markPositions = new float[1];
      markPositions[0] = startMode;
      clock.highlightValue = markPositions[0];
    }

    if(startMode == -1)        // Mode Auto
    {
      // Autostart: a single mark at -1 and no highlight.
      markPositions = new float[1];
      markPositions[0] = -1;
    }

    if (startMode >= 100)   // Mode période (valeur encodée +100)
    {
      // Example: startMode 115 gives period 15 and marks 0, 15, 30, 45. A period that does not
      // divide 60, such as 7, gives 8 marks up to 49.
      int period = startMode - 100;             // période réelle
      int numReps = 60 / period;                // nombre de positions
      markPositions = new float[numReps];
      for (int i = 0; i < numReps; i++)
      {
        markPositions[i] = i * period;
      }
    }

    // Afficher les marqueurs sur l'horloge
    if (markPositions != null)
    {
      // For startMode 60 to 99 or below -1, markPositions stays null and the clock keeps its own
      // marks.
      clock.marks = markPositions;
    }

    // tickTask is built only here and is reposted by cleanup and onResume.
    tickTask = new ClockTick(this, gmtOffsetMs, titleText);

    // -------------------------------------------------------------------------------
    // Lancer la boucle d'horloge au début de la prochaine seconde
    // -------------------------------------------------------------------------------
    long uTime = SystemClock.elapsedRealtime() - elapseTime + refTime;
    long startDelayMs;
    // Aligns the first tick to the next whole reference second. For uTime 12 345 250 the remainder
    // is 250 ms, so the task is posted after 750 ms; an exact second gives a full 1000 ms.
    startDelayMs = 1000L - (uTime - (uTime / 1000L) * 1000L);
    if (startDelayMs < 0)  startDelayMs = 0;
    tickHandler.postDelayed(tickTask, startDelayMs);
  }

  public Runnable tickTask;

  // ------------------------------------------------------------------------------------------
  // -- showTestResults()
  //
  // ------------------------------------------------------------------------------------------
  public static void showTestResults(ActivityMCmode mcMode)
  {
    // Static helper that swaps the idle panel for the test-result panel: the result is reset to 0
    // ms, the current latency is shown, the reset button appears and the test button reads TESTER.
    // showStartButtons hides these same widgets again.
    mcMode.findViewById(R.id.idlePanel).setVisibility(INVISIBLE);
    mcMode.findViewById(R.id.lancerButton).setVisibility(View.GONE);

    mcMode.resultText.setVisibility(VISIBLE);
    mcMode.resultText.setText("0 ms");

    mcMode.findViewById(R.id.testLabel    ).setVisibility(VISIBLE);
    mcMode.findViewById(R.id.clockButton  ).setVisibility(VISIBLE);
    mcMode.findViewById(R.id.cronoButton  ).setVisibility(VISIBLE);
    mcMode.findViewById(R.id.latencyLabel ).setVisibility(VISIBLE);
    mcMode.findViewById(R.id.latencyText  ).setVisibility(VISIBLE);

    // Afficher la latence courante
    mcMode.latencyText.setText(String.format("%d ms", mcMode.latencyMs));
    mcMode.findViewById(R.id.resetButton  ).setVisibility(VISIBLE);

    // Met à jour le nom sur le bouton
    ((Button) mcMode.findViewById(R.id.testButton)).setText("TESTER");
  }

  // ------------------------------------------------------------------------------------------
  // -- scheduleSeek()
  // Démarre le mp3 à la position calculée, en tenant compte de la latence
  // ------------------------------------------------------------------------------------------
  public static void scheduleSeek(ActivityMCmode mcMode, Boolean enAvance)
  {
    // The start runnable is created up front. The early path posts it 500 ms after seeking, and
    // the other path posts it at once without seeking.
    MultiTaskRunnable start_seek = new MultiTaskRunnable(mcMode, 1, enAvance);

    if(enAvance)
    {
      // Time left before the target once the 500 ms post delay and the latency are taken off; with
      // under 500 ms to spare, the seek path is skipped.
      double leadMs = mcMode.delaySeconds * 1000 - 500 - mcMode.latencyMs;
      if (leadMs > 500)
      {
        // Example: lengthMs 180 000, a 20 s delay and latency 500 give leadMs 19 000 and seekMs
        // 161 000. The remaining 19 000 ms of audio, started after the 500 ms post delay plus 500
        // ms latency, ends at the 20 s target.
        int seekMs = mcMode.lengthMs - (int)(mcMode.delaySeconds * 1000) + 500 + mcMode.latencyMs;
        // A seek past the track's own end falls back to scheduleMediaAlarms.
        if (seekMs < mcMode.startPlayer.getDuration())
        {
          mcMode.startPlayer.seekTo(seekMs);

          mcMode.seekHandler.postDelayed(start_seek, 500);

          // Heure de référence compensée du seek
          long fixNow = SystemClock.elapsedRealtime();
          // Example: now 1 000 000, seekMs 161 000 and latency 500 give nextTickTime 839 500.
          mcMode.nextTickTime = fixNow - seekMs + mcMode.latencyMs;
        }
        else
        {
          mcMode.scheduleMediaAlarms();
        }

      }
      else
      {
        mcMode.scheduleMediaAlarms();
      }
    }
    else
    {
      mcMode.seekHandler.post(start_seek);
    }
  }

  // ------------------------------------------------------------------------------------------
  // scheduleTick()
  // ------------------------------------------------------------------------------------------
  public static void scheduleTick(ActivityMCmode mcMode)
  {
    // Outside autostart, nextTickTime becomes now plus the delay, and ModeTask code 2 is posted on
    // flashHandler for that moment. A delay of 0 ms or less posts nothing but still sets
    // nextTickTime; in autostart only pendingStart is raised.
    ModeTask taskTick = new ModeTask(mcMode, 2);

    if(mcMode.startMode > -1)                        // Hors autostart
    {
      long now = SystemClock.elapsedRealtime();
      long delayMs = (long)(mcMode.delaySeconds * 1000);
      mcMode.nextTickTime = now + delayMs;
      if (delayMs > 0)
      {
        mcMode.flashHandler.postDelayed(taskTick, delayMs);
      }
    }
    else
    {
      mcMode.pendingStart = true;
    }
  }

  // ------------------------------------------------------------------------------------------
  // -- cleanup()
  // ------------------------------------------------------------------------------------------
  public void cleanup()
  {
// Queued tasks are cancelled before the players are released, so none of them runs against a
// released player.
tickHandler.removeCallbacksAndMessages(null);

playHandler.removeCallbacksAndMessages(null);
seekHandler.removeCallbacksAndMessages(null);
vibrateHandler.removeCallbacksAndMessages(null);
lateHandler.removeCallbacksAndMessages(null);

flashHandler.removeCallbacksAndMessages(null);


    if (mp3Player != null) mp3Player.release();
    if (startPlayer != null) startPlayer.release();

    if (exiting)
    {
      // Sauvegarder la latence
      SharedPreferences.Editor edit = PreferenceManager
        .getDefaultSharedPreferences(activity).edit();
      // apply writes the latency asynchronously, so finish does not wait for storage.
      edit.putInt("MP3_LATENCY_MS", latencyMs);
      edit.apply();

      // The caller receives RESULT_CANCELED with an empty Intent.
      setResult(RESULT_CANCELED, new Intent());
      finish();
    }
    else
    {
      // Recréer les players APRÈS le release pour repartir à zéro
      if (audioResId != 0)
      {
        // Both players are rebuilt only when the resource exists, whatever the startMode.
        mp3Player    = MediaPlayer.create(activity, audioResId);
        startPlayer  = MediaPlayer.create(activity, audioResId);
      }
    // The flags return to the same values that onCreate starts with.
    armed        = false;
    ready        = false;
    pendingStart = false;
    active       = false;

      // tickTask has to be posted again because tickHandler was cleared at the top.
      tickHandler.post(tickTask);

    updateButtonLabels();
    showIdleView();

    airplaneWarningText.setVisibility(View.INVISIBLE);

   }
  }

  // ------------------------------------------------------------------------------------------
  // -- computeDelay()
  //
  // ------------------------------------------------------------------------------------------
  public void computeDelay(int latencyAdjust,
                           int second,
                           int period)
  {
    // 1) Où est-on dans la période ?
    long uTime = SystemClock.elapsedRealtime() - elapseTime + refTime + latencyAdjust;
    // msOfDay is the reference time modulo one day; latencyAdjust shifts the reference forward
    // before the reduction. The branches below are chosen by second and period.
    long msOfDay = uTime - (uTime / 86400000L) * 86400000L;

    if (second<0 && period>0)
    {
      // Period branch, with period in ms: for period 2000 and msOfDay 12 345 678, msInPeriod is
      // 1678 and the delay is 0.322 s.
      long msInPeriod = msOfDay - (msOfDay / (long)period) * (long)period;
      delaySeconds = (double)(period - msInPeriod) / 1000.0;
    }

    if (second >= 0 && second < 60)
    {
      // MODE 1 : seconde cible (0-59)
      long currentSeconds = msOfDay / 1000;
      // Target-second example: target 30 at 45.200 s waits 14 800 + 30 000 ms = 44.8 s, and at
      // 10.500 s it waits 19.5 s. Being on the target second itself waits almost a full minute.
      long currentMs = msOfDay - (currentSeconds * 1000);
      long currentSec = currentSeconds % 60;

      if (currentSec >= second)
        delaySeconds = (double)((60000 - (currentSec * 1000 + currentMs)) + (second * 1000)) / 1000.0;
      else
        delaySeconds = (double)((second * 1000) - (currentSec * 1000 + currentMs)) / 1000.0;
    }
    else if (second > 100)  // Encodée => vraie période = second - 100
    {
      // Encoded-period example: second 115 gives realPeriod 15. At 37.400 s, periodIndex is 2,
      // nextMark is 45 and the delay is 7.6 s; at 50 s, nextMark is 60, the start of the next
      // minute.
      int realPeriod = second - 100;
      // MODE 2 : minute modulo période
      long currentSeconds = msOfDay / 1000;
      long currentMs = msOfDay - (currentSeconds * 1000);
      long currentSec = currentSeconds % 60;

      int periodIndex = (int)(currentSec / realPeriod);
      int nextMark = (periodIndex + 1) * realPeriod;

      if (currentSec >= nextMark)
        delaySeconds = (double)((60000 - (currentSec * 1000 + currentMs)) + (nextMark * 1000)) / 1000.0;
      else
        delaySeconds = (double)((nextMark * 1000) - (currentSec * 1000 + currentMs)) / 1000.0;
    }
  }

  // ------------------------------------------------------------------------------------------
  // -- scheduleMediaAlarms()
  // Programme le lancement du MP3 à la bonne milliseconde, en tenant compte de la latence
  // ------------------------------------------------------------------------------------------
  public void scheduleMediaAlarms()
  {
    // ModeTask code 3 goes to playHandler and code 4 to lateHandler, so cleanup cancels each.
    ModeTask musicBoundTask     = new ModeTask(this, 3);
    ModeTask lateDetectionTask  = new ModeTask(this, 4);

    // Example: a 10 s delay and 500 ms latency post the start after 9 500 ms; a delay not longer
    // than the latency schedules nothing.
    long delayMs = (long)(delaySeconds * 1000) - latencyMs;
    if (delayMs > 0)
    {
      playHandler.postDelayed(musicBoundTask, delayMs);

      if(startMode>-1)                                      // Hors autostart
      {
        // Contrôle après la durée du MP3
        long lateDelayMs = delayMs + mp3Player.getDuration() + 100;      // marge 100 ms
        // Example: 9 500 ms plus a 180 000 ms track plus the 100 ms margin posts the late check
        // after 189 600 ms.
        lateHandler.postDelayed(lateDetectionTask, lateDelayMs);
      }
    }
  }

  // ------------------------------------------------------------------------------------------
  // -- updateButtonLabels()
  // ------------------------------------------------------------------------------------------
  public void updateButtonLabels()
  {
    // Disarmed with a track, the green button reads Lancer in autostart or Armer MP3 otherwise;
    // disarmed without a track, it reads Armer vibreur MP3; armed, it shows a red waiting label.
    // beginButton and armButton end up hidden in every case.
    if (!armed)
    {
      if(audioResId!=0)                         // MP3 présent
      {
        beginButton.setVisibility(INVISIBLE);
        armButton.setVisibility  (INVISIBLE);
        if(startMode == -1)                                         // Autostart
        {
          startButton.setBackgroundResource(R.drawable.bas_roundedgreen);
          startButton.setTextColor(getResources().getColor(R.color.BSgreen));
          startButton.setText("Lancer");
          // These texts are set even though both buttons stay hidden.
          beginButton.setText("Débuter");
          armButton.setText("Armer");
        }
        else
        {
          startButton.setBackgroundResource(R.drawable.bas_roundedgreen);
          startButton.setTextColor(getResources().getColor(R.color.BSgreen));
          startButton.setText("Armer MP3");
          beginButton.setVisibility(INVISIBLE);
          armButton.setVisibility  (INVISIBLE);
        }
      }
      else
      {
        if(audioResId==0)                                    // pas de MP3
        {
          String mp3Button = "Armer vibreur MP3";
          startButton.setBackgroundResource(R.drawable.bas_roundedgreen);
          startButton.setTextColor(getResources().getColor(R.color.BSgreen));
          startButton.setText(mp3Button);
          beginButton.setVisibility(INVISIBLE);
          armButton.setVisibility  (INVISIBLE);
        }
      }
    }
    else                                  // ARM
    {
      if(audioResId!=0)                         // MP3 présent
      {
        startButton.setText("MP3 en attente");
        startButton.setTextColor(getResources().getColor(R.color.BSred));
      }
      else
      {
        startButton.setText("Vibreur en attente");
        startButton.setTextColor(getResources().getColor(R.color.BSred));
      }
      beginButton.setVisibility(INVISIBLE);
      armButton.setVisibility  (INVISIBLE);
    }
  }

  // ------------------------------------------------------------------------------------------
  // -- showIdleView()
  // ------------------------------------------------------------------------------------------
  public void showIdleView()
  {
    // The test button reappears only when a track exists; lancerButton stays gone.
    findViewById(R.id.idlePanel      ).setVisibility(VISIBLE);
    findViewById(R.id.lancerButton   ).setVisibility(View.GONE);
    if(audioResId!=0) findViewById(R.id.testButton).setVisibility(VISIBLE);
  }

  // ------------------------------------------------------------------------------------------
  // -- showStartButtons()
  // ------------------------------------------------------------------------------------------
  public void showStartButtons()
  {
    // Reverse of showTestResults: hides the result, latency and reset widgets. The test button
    // reads CALER AUDIO with a track and is hidden without one.
    resultText.setVisibility(INVISIBLE);
    findViewById(R.id.testLabel       ).setVisibility(INVISIBLE);
    findViewById(R.id.clockButton     ).setVisibility(INVISIBLE);
    findViewById(R.id.cronoButton     ).setVisibility(INVISIBLE);
    findViewById(R.id.latencyLabel    ).setVisibility(INVISIBLE);
    findViewById(R.id.latencyText     ).setVisibility(INVISIBLE);
    findViewById(R.id.resetButton     ).setVisibility(INVISIBLE);

     Button testButton         = findViewById(R.id.testButton);
    if (audioResId!=0)
    {
      testButton.setText("CALER AUDIO");
     }
    else
    {
      testButton.setVisibility(INVISIBLE);      // masquer s'il n'y a pas de MP3
    }
  }

  // ------------------------------------------------------------------------------------------
  // -- onBackPressed()
  // ------------------------------------------------------------------------------------------
  @Override
  public void onBackPressed()
  {
    // Same as the back button: exiting is set so that cleanup, whenever it runs, saves the
    // latency and finishes. When armed, cleanup waits for the dialog.
    if (armed)
    {
      exiting = true;
      Dialogs.showInfoDialog(this, activity);
    }
    else
    {
      exiting = true;
      cleanup();
    }
  }

  // ------------------------------------------------------------------------------------------
  // -- onResume()
  // ------------------------------------------------------------------------------------------
  @Override
  protected void onResume()
  {
    super.onResume();

    // The clock task is posted again unless a run is active.
    if(!active) tickHandler.post(tickTask);

    // Vérifier le mode avion → bandeau si OFF
    if(audioResId!=0)                   // seulement s'il y a un MP3
    {
      // AIRPLANE_MODE_ON reads 0 when the mode is off, and the default of 0 treats a missing
      // setting as off too.
      if (Settings.Global.getInt(activity.getContentResolver(),
        Settings.Global.AIRPLANE_MODE_ON, 0) == 0)
      {
        airplaneWarningText.setVisibility(View.VISIBLE);
        // ModeTask codes 6, 7 and 8 are posted at 1.5 s, 2 s and 3.5 s on new Handlers.
        new Handler().postDelayed(new ModeTask(this, 6), 1500);
        new Handler().postDelayed(new ModeTask(this, 7), 2000);
        new Handler().postDelayed(new ModeTask(this, 8), 3500);
        // Returning here keeps the banner visible; it is hidden only when airplane mode is on.
        return;
       }
      airplaneWarningText.setVisibility(View.INVISIBLE);
    }
  }
}
