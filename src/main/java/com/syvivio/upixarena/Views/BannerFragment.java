/*
 * Shows the current event's ad banners in two stacked image buttons that take turns as the visible
 * one, next to four answer buttons for the stored picks, and formats countdown values into text
 * views. onCreate reads the pick slots and the event from UpixPrefs and decodes one bitmap per
 * banner file. onCreateView binds the views, listeners and broadcast receiver, and onResume runs
 * the entrance animation and posts the delayed SlideRunnable tasks. showNextBanner and
 * showPreviousBanner step slideCounter, and loadBannerSlot uses that counter's parity to put the
 * next image into the view that is about to come in. restartBanners rebuilds this state when the
 * event changes, and onPause cancels the pending tasks and any open dialog.
 */
package com.syvivio.upixarena.Views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvivio.upixarena.R;
import com.syvivio.upixarena.Controllers.AnimationFragmentCallback;
import com.syvivio.upixarena.Controllers.ActionReceiver;
import com.syvivio.upixarena.Controllers.BannerDownloadTask;
import com.syvivio.upixarena.Model.Event;
import com.syvivio.upixarena.Model.UpixPrefs;

import storage.LogoStore;
import app.ui.dialog.ActionClickListener;
import app.ui.dialog.Dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

@SuppressLint("ClickableViewAccessibility")
public class BannerFragment extends Fragment {

    /**
     * Set from the host activity in onAttach; the host must implement AnimationFragmentCallback or
     * that cast throws ClassCastException.
     */
    public AnimationFragmentCallback callbacks;
    /**
     * Source of the pick slots, their names and the current event; it is created in onCreate, so
     * every method that reads it must run after onCreate.
     */
    public UpixPrefs eventModel;
    public FragmentActivity activity;

    /**
     * Holds the reminder dialog while it is open so onPause can cancel it; null otherwise.
     */
    public AlertDialog dialog;

    /**
     * The two banner views swap roles: the one showing the current banner goes out on the next
     * slide, and the other is loaded and slides in.
     */
    public ImageButton bannerFront;
    public ImageButton bannerBack;

    public ProgressBar loadingBar;
    public LinearLayout infoLayout;

    public Button answerButton1;
    public Button answerButton2;
    public Button answerButton3;
    public Button answerButton4;

    /**
     * URL of the banner currently loaded into each view, set together with its bitmap in
     * loadBannerSlot.
     */
    public String frontBannerUrl;
    public String backBannerUrl;

    /**
     * Pick id per slot, copied from eventModel in loadEventState, or -1 when there is no event; a
     * value below 1 means no pick, so the answer button is disabled and resetSlots leaves that
     * icon's layout alone.
     */
    public int slot1Id;
    public int slot2Id;
    public int slot3Id;
    public int slot4Id;

    /**
     * Copied from the seqCount values of eventModel alongside the ids.
     */
    public int slot1Flag;
    public int slot2Flag;
    public int slot3Flag;
    public int slot4Flag;

    /**
     * Each holder gets this fragment and its slot number 1 to 4; its view fields are filled in
     * onCreateView.
     */
    public final SlotViewHolder slot1 = new SlotViewHolder(this, 1);
    public final SlotViewHolder slot2 = new SlotViewHolder(this, 2);
    public final SlotViewHolder slot3 = new SlotViewHolder(this, 3);
    public final SlotViewHolder slot4 = new SlotViewHolder(this, 4);

    public long slideStartTime;
    public long slideEndTime;

    /**
     * Banner n, counted from 1, is bannerUrls[n - 1] and bannerBitmaps.get(n - 1); bannerCount is
     * the size of both, and a null bitmap marks a banner whose file could not be read.
     */
    public String[] bannerUrls;
    public int bannerCount;
    public ArrayList<Bitmap> bannerBitmaps;

    public boolean flipOnX;

    /**
     * Both handlers are cleared before every manual slide, on pause and on restart, so no task
     * from an earlier schedule fires into a new one.
     */
    public Handler slideHandler;
    public Handler resetHandler;

    /**
     * transitioning is true only while restartBanners runs; the slide methods do nothing while
     * animating is true, and onResume resets animating to false for several banners.
     */
    public boolean transitioning;
    public boolean animating;
    /**
     * frontIndex and backIndex hold the 1-based number of the banner loaded into each view; the
     * slide methods compute the next and previous banner from them.
     */
    public int startIndex;
    public int frontIndex;
    public int backIndex;
    /**
     * Its parity picks the view that loadBannerSlot fills: odd means the back view, even means the
     * front view. It starts at bannerCount * 1000, which is even and far above zero, so many
     * backward swipes never make it negative, where Java's % would give -1 for odd values and send
     * them to the front branch. initialSlideCounter keeps the start value so onResume can tell
     * whether a slide has happened.
     */
    public int slideCounter;
    public int initialSlideCounter;
    /**
     * True when there is only one banner; the swipe methods then do nothing, and onResume posts
     * the single-banner task instead of the rotation.
     */
    public boolean singleBanner;

    /**
     * Cleared by resetSlots.
     */
    public boolean resultShown;

    public TextView hintText;
    public ImageButton hintButton;

    /**
     * Taken once from eventModel.isContextValid() in onCreate; it decides whether slots, banners,
     * logos and the reminder come from the event.
     */
    public boolean hasEvent;

    /**
     * Each task gets this fragment and a mode number: 3 for the reset, 0 for the one that
     * crossfadeBanners posts and 1 for the auto slide. The same instances are posted every time,
     * while onResume creates a separate mode 2 task for a single banner.
     */
    public final SlideRunnable resetRunnable = new SlideRunnable(this, 3);
    public final SlideRunnable revealRunnable = new SlideRunnable(this, 0);
    public final SlideRunnable autoSlideRunnable = new SlideRunnable(this, 1);

    /**
     * Registered for POST_ANIMATION_UPDATE_UI in onCreateView and unregistered in onDetach.
     */
    public final ActionReceiver receiver = new ActionReceiver(1, this);

    // swipe to the next banner
    public static void showNextBanner(BannerFragment fragment, ImageView view) {
        // Ignored during an animation or with one banner. Both handlers are cleared so the pending
        // auto slide and reset cannot fire during this swipe; they are posted again at the end.
        if (!fragment.animating && !fragment.singleBanner) {
            fragment.slideHandler.removeCallbacksAndMessages(null);
            fragment.resetHandler.removeCallbacksAndMessages(null);
            View outgoing = fragment.bannerFront;
            View incoming;
            int nextIndex;
            // The swiped view decides the roles. Swiping the front view makes the back view the
            // incoming one, and the next index follows frontIndex; otherwise the roles swap and it
            // follows backIndex. The index wraps: with bannerCount 3 and frontIndex 3, nextIndex
            // is 1.
            if (view == outgoing) {
                incoming = fragment.bannerBack;
                nextIndex = fragment.frontIndex == fragment.bannerCount ? 1 : fragment.frontIndex + 1;
                fragment.slideCounter++;
            } else {
                nextIndex = fragment.backIndex == fragment.bannerCount ? 1 : fragment.backIndex + 1;
                fragment.slideCounter++;
                incoming = outgoing;
                outgoing = fragment.bannerBack;
            }
            // The counter is stepped before loading so its new parity names the incoming view.
            // From the even start 3000, the first forward swipe gives 3001, which is odd, so the
            // image goes into the back view, the incoming one here.
            fragment.loadBannerSlot(fragment.slideCounter, nextIndex);

            // the outgoing banner shrinks and fades out to the left, the incoming one grows in from the right
            ObjectAnimator slideOut = ObjectAnimator.ofFloat(outgoing, "translationX", 0f, -outgoing.getWidth() / 2);
            // The slide distances use getWidth() / 2, which is integer division: a 1081 px view
            // moves 540 px.
            ObjectAnimator shrinkOut = ObjectAnimator.ofFloat(outgoing, "scaleX", 1f, 0.1f);
            slideOut.setDuration(500);
            shrinkOut.setDuration(500);

            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(outgoing, "alpha", 1f, 0f);
            fadeOut.setDuration(500);

            // restoreScale and parkOut start at 500 ms, when the outgoing view has faded out.
            // While invisible, it regains full width over the default 300 ms and moves its width
            // plus 50 px off screen to the left, so it can later come back in at full scale.
            ObjectAnimator restoreScale = ObjectAnimator.ofFloat(outgoing, "scaleX", 0.1f, 1f);
            restoreScale.setStartDelay(500);

            ObjectAnimator parkOut = ObjectAnimator.ofFloat(outgoing, "translationX",
                    -outgoing.getWidth() / 2, -(outgoing.getWidth() + 50));
            parkOut.setStartDelay(500);

            // The incoming view starts half a width to the right, at zero width and fully
            // transparent. It reaches its resting place, full scale and full alpha while the
            // outgoing view fades out.
            ObjectAnimator slideIn = ObjectAnimator.ofFloat(incoming, "translationX", incoming.getWidth() / 2, 0f);
            ObjectAnimator growIn = ObjectAnimator.ofFloat(incoming, "scaleX", 0f, 1f);
            slideIn.setDuration(500);
            growIn.setDuration(500);

            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(incoming, "alpha", 0f, 1f);
            fadeIn.setDuration(500);

            // play().with() starts every animator together; the two delayed ones begin 500 ms
            // after the set starts.
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(slideOut).with(slideIn).with(fadeOut).with(fadeIn).with(shrinkOut).with(growIn)
                    .with(restoreScale).with(parkOut);
            animatorSet.start();

            // The next automatic slide comes 10 s after this swipe, and the reset task comes 1 s
            // before it, at 9 s.
            fragment.slideHandler.postDelayed(fragment.autoSlideRunnable, 10000L);
            fragment.resetHandler.postDelayed(fragment.resetRunnable, 9000L);
        }
    }

    /**
     * A positive slot starts an answer; 0 and negative values only show the answer_slot_empty or
     * answer_no_event toast. All four buttons are disabled and the loading bar shown first. Every
     * path except a started answer then calls updateButtonStates and hides the bar, so a button
     * comes back only if its slot has a pick.
     */
    public static void onAnswerSelected(BannerFragment fragment, int slot, View view) {
        Button button = (Button) view;
        fragment.answerButton1.setEnabled(false);
        fragment.answerButton2.setEnabled(false);
        fragment.answerButton3.setEnabled(false);
        fragment.answerButton4.setEnabled(false);
        fragment.loadingBar.setVisibility(View.VISIBLE);
        if (slot > 0) {
            // For a remotable event the answer is not started here; a toast is shown and the
            // buttons go back to their slot-based states.
            if (fragment.eventModel.currentEvent.getRemotable()) {
                Dialogs.showToast(fragment.activity, fragment.getResources().getString(R.string.answer_remote_start));
                fragment.updateButtonStates();
                fragment.loadingBar.setVisibility(View.GONE);
            } else {
                // On this path the host's onAnimationSelected gets the slot number, and the
                // buttons stay disabled with the loading bar visible; resetSlots later puts the
                // digit back on the button.
                fragment.callbacks.onAnimationSelected(slot);
                button.setText(fragment.getResources().getString(R.string.answer_preparing));
            }
        } else {
            fragment.updateButtonStates();
            fragment.loadingBar.setVisibility(View.GONE);
            if (slot == 0) {
                Dialogs.showToast(fragment.activity, fragment.getResources().getString(R.string.answer_slot_empty));
            } else {
                Dialogs.showToast(fragment.activity, fragment.getResources().getString(R.string.answer_no_event));
            }
        }
    }

    // swipe back to the previous banner
    public static void showPreviousBanner(BannerFragment fragment, ImageView view) {
        // Same guard and timer clearing as showNextBanner.
        if (!fragment.animating && !fragment.singleBanner) {
            fragment.slideHandler.removeCallbacksAndMessages(null);
            fragment.resetHandler.removeCallbacksAndMessages(null);
            View outgoing = fragment.bannerFront;
            int previousIndex;
            View incoming;
            // The index wraps backward: from banner 1 it goes to bannerCount, so 1 becomes 3 with
            // three banners; otherwise it drops by one.
            if (view == outgoing) {
                previousIndex = fragment.bannerCount;
                incoming = fragment.bannerBack;
                if (fragment.frontIndex != 1) {
                    previousIndex = fragment.frontIndex - 1;
                }
                fragment.slideCounter--;
            } else {
                previousIndex = fragment.bannerCount;
                if (fragment.backIndex != 1) {
                    previousIndex = fragment.backIndex - 1;
                }
                fragment.slideCounter--;
                incoming = outgoing;
                outgoing = fragment.bannerBack;
            }
            // Decrementing first keeps the parity in step: 3000 becomes 2999, which is odd, so the
            // previous image goes into the back view, the incoming one when the front view was
            // swiped.
            fragment.loadBannerSlot(fragment.slideCounter, previousIndex);

            // the outgoing banner shrinks and fades out to the right, the incoming one grows in from the left
            ObjectAnimator slideOut = ObjectAnimator.ofFloat(outgoing, "translationX", 0f, outgoing.getWidth() / 2);
            ObjectAnimator shrinkOut = ObjectAnimator.ofFloat(outgoing, "scaleX", 1f, 0.1f);
            slideOut.setDuration(500);
            shrinkOut.setDuration(500);

            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(outgoing, "alpha", 1f, 0f);
            fadeOut.setDuration(500);

            ObjectAnimator restoreScale = ObjectAnimator.ofFloat(outgoing, "scaleX", 0.1f, 1f);
            restoreScale.setStartDelay(500);

            ObjectAnimator parkOut = ObjectAnimator.ofFloat(outgoing, "translationX",
                    outgoing.getWidth() / 2, outgoing.getWidth() + 50);
            parkOut.setStartDelay(500);

            // Mirror of showNextBanner: the incoming view starts half a width to the left, and the
            // outgoing view parks its width plus 50 px to the right.
            ObjectAnimator slideIn = ObjectAnimator.ofFloat(incoming, "translationX", -incoming.getWidth() / 2, 0f);
            ObjectAnimator growIn = ObjectAnimator.ofFloat(incoming, "scaleX", 0f, 1f);
            slideIn.setDuration(500);
            growIn.setDuration(500);

            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(incoming, "alpha", 0f, 1f);
            fadeIn.setDuration(500);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(slideOut).with(slideIn).with(fadeOut).with(fadeIn).with(shrinkOut).with(growIn)
                    .with(restoreScale).with(parkOut);
            animatorSet.start();

            fragment.slideHandler.postDelayed(fragment.autoSlideRunnable, 10000L);
            fragment.resetHandler.postDelayed(fragment.resetRunnable, 9000L);
        }
    }

    public static void crossfadeBanners(BannerFragment fragment) {
        ObjectAnimator fadeOutAnimation;
        ObjectAnimator fadeInAnimation;
        ObjectAnimator slideOutAnimation;
        ObjectAnimator slideInAnimation;

        // The front view's alpha shows which view is visible: exactly 1 means the front view is
        // showing. The visible view fades out over 1 s and then, at 1 s, is pushed its width plus
        // 50 px to the right, while the other view fades in over the same second.
        if (fragment.bannerFront.getAlpha() == 1.0) {
            // crossfade + push
            // front
            fadeOutAnimation = ObjectAnimator.ofFloat(fragment.bannerFront, "alpha", 1f, 0f);
            fadeOutAnimation.setDuration(1000);

            // push the front banner out to the right
            slideOutAnimation = ObjectAnimator.ofFloat(fragment.bannerFront, "translationX", 0, fragment.bannerFront.getWidth() + 50);
            slideOutAnimation.setStartDelay(1000);

            // back
            slideInAnimation = ObjectAnimator.ofFloat(fragment.bannerBack, "translationX", 0, 0);

            // The slide-in animator above runs translationX from 0 to 0, which puts the incoming
            // view back at translation 0 from wherever a swipe had parked it.
            fadeInAnimation = ObjectAnimator.ofFloat(fragment.bannerBack, "alpha", 0f, 1f);
            fadeInAnimation.setDuration(1000);
        } else {
            // crossfade + push
            // back
            fadeOutAnimation = ObjectAnimator.ofFloat(fragment.bannerBack, "alpha", 1f, 0f);
            fadeOutAnimation.setDuration(1000);

            // push the back banner out to the right
            slideOutAnimation = ObjectAnimator.ofFloat(fragment.bannerBack, "translationX", 0, fragment.bannerBack.getWidth() + 50);
            slideOutAnimation.setStartDelay(1000);

            // front
            slideInAnimation = ObjectAnimator.ofFloat(fragment.bannerFront, "translationX", 0, 0);

            fadeInAnimation = ObjectAnimator.ofFloat(fragment.bannerFront, "alpha", 0f, 1f);
            fadeInAnimation.setDuration(1000);
        }

        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.play(fadeOutAnimation).with(fadeInAnimation).with(slideInAnimation).with(slideOutAnimation);
        animatorSet.start();

        // revealRunnable runs once the fade ends, at 1 s. It is posted on a new Handler rather
        // than on slideHandler or resetHandler, so the handler clears elsewhere do not cancel it.
        new Handler().postDelayed(fragment.revealRunnable, 1000);
    }

    /**
     * With an event, loadPixSeq must run before the seq fields are copied, and loadCurrentEvent
     * then refreshes currentEvent, which onCreate and restartBanners read next. Without an event
     * every slot id becomes -1, which updateButtonStates turns into four disabled buttons; the
     * flags are left unchanged.
     */
    public final void loadEventState() {
        if (hasEvent) {
            eventModel.loadPixSeq();

            slot1Id = eventModel.seqValue1;
            slot2Id = eventModel.seqValue2;
            slot3Id = eventModel.seqValue3;
            slot4Id = eventModel.seqValue4;

            slot1Flag = eventModel.seqCount1;
            slot2Flag = eventModel.seqCount2;
            slot3Flag = eventModel.seqCount3;
            slot4Flag = eventModel.seqCount4;

            eventModel.loadCurrentEvent();
        } else {
            slot1Id = -1;
            slot2Id = -1;
            slot3Id = -1;
            slot4Id = -1;
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        callbacks = (AnimationFragmentCallback) getActivity();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        eventModel = new UpixPrefs(getActivity(), activity);
        // Fixed for this instance's lifetime. onStart and bindSlots ask eventModel again instead
        // of reading this field.
        hasEvent = eventModel.isContextValid();

        resultShown = false;
        dialog = null;

        // single banner until the event says otherwise: no slide animation
        bannerCount = 1;
        singleBanner = true;

        loadEventState();

        // Banner files in the app's files directory are numbered from 1, so banner1.jpg belongs to
        // the first URL. A missing file is saved through BannerDownloadTask.saveDefaultBanner
        // before the second exists() check reads it.
        if (hasEvent) {
            if (eventModel.currentEvent.getmEvtAdUrlList() != null) {
                bannerUrls = eventModel.currentEvent.getmEvtAdUrlList();
                // An empty URL array gives bannerCount 0 and an empty list, which the fallback
                // below treats as no banners.
                bannerCount = bannerUrls.length;
                if (bannerCount > 1) singleBanner = false;

                bannerBitmaps = new ArrayList<>();

                for (int i = 1; i <= bannerCount; i++) {
                    File bannerFile = new File(activity.getFilesDir(), "banner" + i + ".jpg");
                    if (!bannerFile.exists()) {
                        BannerDownloadTask.saveDefaultBanner(i);
                    }
                    if (bannerFile.exists()) {
                        Bitmap b = BitmapFactory.decodeFile(bannerFile.getAbsolutePath());
                        // A file that fails to decode is not added here: the null below keeps its
                        // place, so banner i stays at index i - 1 next to its URL.
                        if (b != null) bannerBitmaps.add(b);
                    }
                    if (bannerBitmaps.size() < i) bannerBitmaps.add(null);
                }
            }
        }
        // No event, or no banner of the event loaded: the default banner is shown.
        if (bannerBitmaps == null || Collections.frequency(bannerBitmaps, null) == bannerBitmaps.size()) {
            // Collections.frequency counts the null entries; when it equals the size, no banner
            // was decoded. An empty list matches too, since 0 equals 0. The fallback uses
            // banner1.jpg as the only banner.
            bannerCount = 1;
            bannerBitmaps = new ArrayList<>();

            for (int i = 1; i <= bannerCount; i++) {
                File bannerFile = new File(activity.getFilesDir(), "banner" + i + ".jpg");
                if (!bannerFile.exists()) {
                    BannerDownloadTask.saveDefaultBanner(i);
                }
                if (bannerFile.exists()) {
                    Bitmap b = BitmapFactory.decodeFile(bannerFile.getAbsolutePath());
                    if (b != null) bannerBitmaps.add(b);
                }
                // A default banner that could not be saved or read shows no image, with its URL.
                if (bannerBitmaps.size() < i) bannerBitmaps.add(null);
                // Replaces any event URLs so that bannerUrls and bannerBitmaps both have exactly
                // one entry.
                bannerUrls = new String[1];
                bannerUrls[0] = "https://default-banner.example";
            }

        }

        // The no-argument Handler binds to the calling thread's Looper, here the main thread, so
        // the slide and reset tasks run on the UI thread.
        slideHandler = new Handler();
        resetHandler = new Handler();
        transitioning = false;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_banner, container, false);

        // style the names and the logos
        if (hasEvent) {
            Event theEvent = eventModel.currentEvent;
            Context ctx = activity;
            boolean doublePix = false;
            byte[] logoBuf1 = null;
            byte[] logoBuf2 = null;

            ImageView pixIcon1 = view.findViewById(R.id.image_logo_one);
            ImageView pixIcon2 = view.findViewById(R.id.image_logo_two);
            ImageView pixIcon3 = view.findViewById(R.id.image_logo_three);

            // The third logo view's maximum width and height serve as size references for the
            // first two views.
            int lW = pixIcon3.getMaxWidth();
            int lH = pixIcon3.getMaxHeight();

            String actor1 = theEvent.getmActor1Label();
            String actor2 = theEvent.getmActor2Label();
            String eType = "notdef";
            // The null check guards toLowerCase; a missing type keeps the placeholder value for
            // the type comparisons below.
            if (theEvent.getmEvtType() != null) eType = theEvent.getmEvtType().toLowerCase();

            String pix1 = theEvent.getmActor1Name().toLowerCase();
            String pix2 = theEvent.getmActor2Name().toLowerCase();

            // Logo files are named after the lowercased actor names plus ".logo", and each is read
            // only when its label is non-empty; a null buffer means that actor has no logo.
            String a1 = pix1 + ".logo";
            String a2 = pix2 + ".logo";

            // pix1 logo
            if ((actor1.length() > 0)) logoBuf1 = LogoStore.readBytes(ctx, a1);

            // pix2 logo
            if (actor2.length() > 0) logoBuf2 = LogoStore.readBytes(ctx, a2);

            if ((logoBuf1 != null) && (logoBuf2 != null)) {
                // two logos
                doublePix = true;
            }

            // Two logos get square views lW on each side. One logo or none uses a single wide view
            // that is lH high and four times as wide, for example 40 by 160 px for lH 40, and
            // hides the second view.
            if (doublePix) {
                pixIcon1.getLayoutParams().height = lW;
                pixIcon1.getLayoutParams().width = lW;
                pixIcon2.getLayoutParams().height = lW;
                pixIcon2.getLayoutParams().width = lW;
                pixIcon2.setVisibility(View.VISIBLE);
            } else {
                pixIcon2.setVisibility(View.GONE);
                pixIcon1.getLayoutParams().height = lH;
                pixIcon1.getLayoutParams().width = lH * 4;
            }

            // With no logo, the first view shows a built-in image picked by matching the event
            // type against string resources, with pivsq_pixwizdef for any other type; CENTER draws
            // it at its own size.
            if (((logoBuf1 == null) && (logoBuf2 == null))) {
                pixIcon1.setScaleType(ImageView.ScaleType.CENTER);
                if (Objects.equals(eType, ctx.getResources().getString(R.string.grp_pivot_decade)))
                    pixIcon1.setImageResource(R.drawable.pivsq_pixwiz02__);
                else if (Objects.equals(eType, ctx.getResources().getString(R.string.grp_versus_decade)))
                    pixIcon1.setImageResource(R.drawable.pivsq_pixwiz01);
                else if (Objects.equals(eType, ctx.getResources().getString(R.string.grp_fullcast_decade)))
                    pixIcon1.setImageResource(R.drawable.pivsq_movcas01_);
                else if (Objects.equals(eType, ctx.getResources().getString(R.string.grp_clip_decade)))
                    pixIcon1.setImageResource(R.drawable.pivsq_movclp01_);
                else if (Objects.equals(eType, ctx.getResources().getString(R.string.grp_group_decade)))
                    pixIcon1.setImageResource(R.drawable.pivsq_movgrp01_);
                else if (Objects.equals(eType, ctx.getResources().getString(R.string.grp_teams_decade)))
                    pixIcon1.setImageResource(R.drawable.pivsq_movhst01);
                else if (Objects.equals(eType, ctx.getResources().getString(R.string.grp_scene_decade)))
                    pixIcon1.setImageResource(R.drawable.pivsq_movscn02_);
                else pixIcon1.setImageResource(R.drawable.pivsq_pixwizdef);
            } else {
                // Two logos fill their square views with CENTER_CROP. A single logo, from either
                // actor, goes into the first view with CENTER_INSIDE so the wide view shows it
                // whole. Because the no-logo case is handled above, logoBuf2 is non-null whenever
                // logoBuf1 is null here.
                if ((logoBuf1 != null) && (logoBuf2 != null)) {
                    pixIcon1.setImageBitmap(BitmapFactory.decodeByteArray(logoBuf1, 0, logoBuf1.length));
                    pixIcon1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    pixIcon2.setImageBitmap(BitmapFactory.decodeByteArray(logoBuf2, 0, logoBuf2.length));
                    pixIcon2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    if (logoBuf1 != null) {
                        pixIcon1.setImageBitmap(BitmapFactory.decodeByteArray(logoBuf1, 0, logoBuf1.length));
                        pixIcon1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    } else {
                        pixIcon1.setImageBitmap(BitmapFactory.decodeByteArray(logoBuf2, 0, logoBuf2.length));
                        pixIcon1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }
                }
            }
        }

        loadingBar = view.findViewById(R.id.progressBar1);
        // The bar stays hidden until onAnswerSelected shows it.
        loadingBar.setVisibility(View.GONE);

        // attach the slot view holders to their views
        slot1.iconImage = view.findViewById(R.id.impix1);
        // The holders must have their views before bindSlots below, which calls updateIcon and
        // writes labelText.
        slot2.iconImage = view.findViewById(R.id.impix2);
        slot3.iconImage = view.findViewById(R.id.impix3);
        slot4.iconImage = view.findViewById(R.id.impix4);

        slot1.scoreText = view.findViewById(R.id.score1);
        slot2.scoreText = view.findViewById(R.id.score2);
        slot3.scoreText = view.findViewById(R.id.score3);
        slot4.scoreText = view.findViewById(R.id.score4);

        slot1.placeholderText = view.findViewById(R.id.pixin1);
        slot2.placeholderText = view.findViewById(R.id.pixin2);
        slot3.placeholderText = view.findViewById(R.id.pixin3);
        slot4.placeholderText = view.findViewById(R.id.pixin4);

        slot1.emptyIcon = view.findViewById(R.id.pixempt1);
        slot2.emptyIcon = view.findViewById(R.id.pixempt2);
        slot3.emptyIcon = view.findViewById(R.id.pixempt3);
        slot4.emptyIcon = view.findViewById(R.id.pixempt4);

        slot1.badgeIcon = view.findViewById(R.id.imbadge1);
        slot2.badgeIcon = view.findViewById(R.id.imbadge2);
        slot3.badgeIcon = view.findViewById(R.id.imbadge3);
        slot4.badgeIcon = view.findViewById(R.id.imbadge4);

        slot1.labelText = view.findViewById(R.id.tstamp1);
        slot2.labelText = view.findViewById(R.id.tstamp2);
        slot3.labelText = view.findViewById(R.id.tstamp3);
        slot4.labelText = view.findViewById(R.id.tstamp4);

        slot1.statusText = view.findViewById(R.id.card1);
        slot2.statusText = view.findViewById(R.id.card2);
        slot3.statusText = view.findViewById(R.id.card3);
        slot4.statusText = view.findViewById(R.id.card4);

        slot1.timeText = view.findViewById(R.id.flag1);
        slot2.timeText = view.findViewById(R.id.flag2);
        slot3.timeText = view.findViewById(R.id.flag3);
        slot4.timeText = view.findViewById(R.id.flag4);

        slot1.crownIcon = view.findViewById(R.id.imcrown1);
        slot2.crownIcon = view.findViewById(R.id.imcrown2);
        slot3.crownIcon = view.findViewById(R.id.imcrown3);
        slot4.crownIcon = view.findViewById(R.id.imcrown4);

        bannerFront = view.findViewById(R.id.banner_1a);
        bannerBack = view.findViewById(R.id.banner_1b);
        infoLayout = view.findViewById(R.id.layout_rates);

        hintText = view.findViewById(R.id.hint_one);
        hintButton = view.findViewById(R.id.hint_button);

        // The hint appears only without an event; INVISIBLE keeps its space in the layout.
        if (!hasEvent) {
            hintText.setVisibility(View.VISIBLE);
            hintButton.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.INVISIBLE);
            hintButton.setVisibility(View.INVISIBLE);
        }

        startIndex = 1;
        frontIndex = 1;
        // The back view starts as banner 2, but its image is only set by loadBannerSlot on the
        // first slide.
        backIndex = 2;
        slideCounter = 0;
        initialSlideCounter = 0;
        flipOnX = true;

        // set the first banner
        if (bannerCount > 0) {
            // For example, three banners give 3000. This value is even, matching the front view
            // that gets banner 1 below, and is saved for onResume's check.
            slideCounter = bannerCount * 1000;
            initialSlideCounter = slideCounter;

            bannerFront.setAdjustViewBounds(true);
            bannerFront.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // If banner 1 could not be decoded this entry is null and the front view shows no
            // image, but its URL is still taken.
            bannerFront.setImageBitmap(bannerBitmaps.get(0));
            frontBannerUrl = bannerUrls[0];
        }

        // Moves the back view off to the left so that only the front view is seen at the start.
        slideBackBannerOut();

        /////
        // BUTTON HANDLERS
        ButtonClickListener buttonHandler;

        bannerFront.setEnabled(true);
        // Each banner view gets its own SwipeListener, with mode 0 for the front view and 1 for
        // the back view.
        bannerFront.setOnTouchListener(new SwipeListener(this, LogoStore.appContext, 0));

        bannerBack.setOnTouchListener(new SwipeListener(this, LogoStore.appContext, 1));
        bannerBack.setEnabled(true);

        // The hint button uses 0, and the answer buttons use 1 to 4, matching their slot numbers.
        buttonHandler = new ButtonClickListener(this, 0);
        hintButton.setOnClickListener(buttonHandler);
        hintButton.setEnabled(true);

        answerButton1 = view.findViewById(R.id.answer_button_1);
        buttonHandler = new ButtonClickListener(this, 1);
        answerButton1.setOnClickListener(buttonHandler);

        answerButton2 = view.findViewById(R.id.answer_button_2);
        buttonHandler = new ButtonClickListener(this, 2);
        answerButton2.setOnClickListener(buttonHandler);

        answerButton3 = view.findViewById(R.id.answer_button_3);
        buttonHandler = new ButtonClickListener(this, 3);
        answerButton3.setOnClickListener(buttonHandler);

        answerButton4 = view.findViewById(R.id.answer_button_4);
        buttonHandler = new ButtonClickListener(this, 4);
        answerButton4.setOnClickListener(buttonHandler);

        // Must run after the four answer buttons are found, since updateButtonStates at its end
        // enables or disables them.
        bindSlots();

        // animation only works when making them fully transparent and then fading them back in
        answerButton1.setAlpha(0.0f);
        answerButton2.setAlpha(0.0f);
        answerButton3.setAlpha(0.0f);
        answerButton4.setAlpha(0.0f);
        bannerFront.setAlpha(0.0f);
        bannerBack.setAlpha(0.0f);

        // register the receiver for the post-animation UI update
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
        IntentFilter filter = new IntentFilter("POST_ANIMATION_UPDATE_UI");
        // Every pass through onCreateView adds another registration; onDetach removes them all.
        lbm.registerReceiver(receiver, filter);

        // turn off the NEW_EVENT flag once this screen loads
        SharedPreferences.Editor spref_editor;
        Context prefsContext = eventModel.context;
        // Clears the NEW_EVENT flag in the default shared preferences once this view is built;
        // apply() writes the change asynchronously.
        if (prefsContext != null && PreferenceManager.getDefaultSharedPreferences(prefsContext).getBoolean("NEW_EVENT", false)) {
            if (eventModel.context != null) {
                spref_editor = PreferenceManager.getDefaultSharedPreferences(eventModel.context).edit();
                spref_editor.putBoolean("NEW_EVENT", false);
                spref_editor.apply();
            }
        }

        callbacks.updateAnimationClock();

        // no picks in any slot: show the reminder
        if (hasEvent && (slot1Id < 1) && (slot2Id < 1) && (slot3Id < 1) && (slot4Id < 1)) {
            // Shown only when there is an event but no slot id of 1 or more. The dialog cannot be
            // cancelled, and its yes and no buttons are hidden, so the OK button's
            // ActionClickListener is the only way out. It is kept in dialog so onPause can cancel
            // it.
            Activity hostActivity = getActivity();
            View dialogView = hostActivity.getLayoutInflater().inflate(R.layout.message_doublebtnbase, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.CustomDialogStyle);
            dialogBuilder.setCancelable(false); // not cancelable
            dialogBuilder.setView(dialogView);
            dialog = dialogBuilder.create();

            TextView txt_msg = dialogView.findViewById(R.id.mssg_dbl);
            Button yesButton = dialogView.findViewById(R.id.jing_yes);
            Button notButton = dialogView.findViewById(R.id.jing_no);

            Button okButton_2 = dialogView.findViewById(R.id.jing_ok);
            ImageView con_lay = dialogView.findViewById(R.id.con_lay);

            con_lay.setImageResource(R.drawable.ic_x_error);
            txt_msg.setText(activity.getResources().getString(R.string.go_spin_picks));

            yesButton.setVisibility(View.GONE);
            notButton.setVisibility(View.GONE);

            okButton_2.setOnClickListener(new ActionClickListener(this, dialog, 1));

            dialog.show();
        }

        return view;
    }

    @Override
    public final void onPause() {
        // The scheduled slide and reset tasks are dropped so nothing moves on a paused screen;
        // onResume posts them again. The dialog is cancelled and only shown again when
        // onCreateView runs.
        slideHandler.removeCallbacksAndMessages(null);
        resetHandler.removeCallbacksAndMessages(null);
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // first entrance animation
        if (callbacks.AnimationFragFirstLoad()) {
            // answer buttons
            ObjectAnimator fadeAnimation_1 = ObjectAnimator.ofFloat(answerButton1, "alpha", 0f, 1f);
            // On first load the buttons fade in over 500 ms each, in the order 1, 4, 3, 2,
            // starting 250 ms apart.
            fadeAnimation_1.setDuration(500);

            ObjectAnimator fadeAnimation_4 = ObjectAnimator.ofFloat(answerButton4, "alpha", 0f, 1f);
            fadeAnimation_4.setDuration(500);
            fadeAnimation_4.setStartDelay(250);

            ObjectAnimator fadeAnimation_3 = ObjectAnimator.ofFloat(answerButton3, "alpha", 0f, 1f);
            fadeAnimation_3.setDuration(500);
            fadeAnimation_3.setStartDelay(500);

            ObjectAnimator fadeAnimation_2 = ObjectAnimator.ofFloat(answerButton2, "alpha", 0f, 1f);
            fadeAnimation_2.setDuration(500);
            fadeAnimation_2.setStartDelay(750);

            // the banner
            ObjectAnimator fadeAnimationB = ObjectAnimator.ofFloat(bannerFront, "alpha", 0f, 1f);
            fadeAnimationB.setDuration(500);

            ObjectAnimator scaleAnimation_X = ObjectAnimator.ofFloat(bannerFront, "scaleX", 0f, 1f);
            scaleAnimation_X.setDuration(500);

            ObjectAnimator scaleAnimation_Y = ObjectAnimator.ofFloat(bannerFront, "scaleY", 0f, 1f);
            scaleAnimation_Y.setDuration(500);

            AnimatorSet animatorSet = new AnimatorSet();

            animatorSet.play(fadeAnimation_1).with(fadeAnimation_4).with(fadeAnimation_3).with(fadeAnimation_2);
            // after(fadeAnimation_2) starts the banner's fade and grow when button 2 finishes, at
            // 750 + 500 = 1250 ms.
            animatorSet.play(fadeAnimationB).with(scaleAnimation_X).with(scaleAnimation_Y).after(fadeAnimation_2);
            animatorSet.start();
        } else if (slideCounter == initialSlideCounter) {
            // banners have not moved yet: just make the buttons and banner visible
            answerButton1.setAlpha(1.0f);
            // If no slide has happened since the counter was set, the views appear at once without
            // the entrance animation; after a slide, the alphas left by the swipe animations are
            // kept.
            answerButton2.setAlpha(1.0f);
            answerButton3.setAlpha(1.0f);
            answerButton4.setAlpha(1.0f);
            bannerFront.setAlpha(1.0f);
        }

        // With several banners the reset task comes at 3 s and the first auto slide at 4 s. With
        // one banner, the back view is disabled and a mode 2 task is posted at 4 s. A bannerCount
        // of 0, set by restartBanners when the event has no URL list, posts nothing.
        if (bannerCount > 1) {
            animating = false;

            resetHandler.postDelayed(resetRunnable, 3000);
            slideHandler.postDelayed(autoSlideRunnable, 4000);
        } else if (bannerCount == 1) {
            SlideRunnable singleBannerRunnable = new SlideRunnable(this, 2);
            bannerBack.setEnabled(false);
            slideHandler.postDelayed(singleBannerRunnable, 4000);
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();

        // unregister the update receiver from every action it listens to
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
        lbm.unregisterReceiver(receiver);
    }

    @Override
    public final void onStart() {
        // 12 dp converted to pixels and truncated: density 2.0 gives 24, and density 2.625 gives
        // 31.
        int edge = (int) (12 * activity.getResources().getDisplayMetrics().density);
        if (eventModel.isContextValid()) {
            // take the button colors from the event
            GradientDrawable back_0 = new GradientDrawable();
            back_0.setCornerRadius(edge);
            // Color.parseColor throws IllegalArgumentException for a string it does not recognise,
            // so every event button color must be in a form it accepts. The colors are set on each
            // start, and only when the context is valid.
            back_0.setColor(Color.parseColor(eventModel.currentEvent.getmBtn1BG()));
            answerButton1.setBackground(back_0);

            GradientDrawable back_1 = new GradientDrawable();
            back_1.setCornerRadius(edge);
            back_1.setColor(Color.parseColor(eventModel.currentEvent.getmBtn2BG()));
            answerButton2.setBackground(back_1);

            GradientDrawable back_2 = new GradientDrawable();
            back_2.setCornerRadius(edge);
            back_2.setColor(Color.parseColor(eventModel.currentEvent.getmBtn3BG()));
            answerButton3.setBackground(back_2);

            GradientDrawable back_3 = new GradientDrawable();
            back_3.setCornerRadius(edge);
            back_3.setColor(Color.parseColor(eventModel.currentEvent.getmBtn4BG()));
            answerButton4.setBackground(back_3);
        }

        super.onStart();
    }

    public final void bindSlots() {
        // The info row shows only with a valid context. Each holder then gets its slot id and name
        // from the values loaded earlier.
        if (!eventModel.isContextValid())
            infoLayout.setVisibility(View.INVISIBLE);
        else
            infoLayout.setVisibility(View.VISIBLE);

        slot1.updateIcon(slot1Id);
        slot2.updateIcon(slot2Id);
        slot3.updateIcon(slot3Id);
        slot4.updateIcon(slot4Id);

        slot1.labelText.setText(eventModel.seqName1);
        slot2.labelText.setText(eventModel.seqName2);
        slot3.labelText.setText(eventModel.seqName3);
        slot4.labelText.setText(eventModel.seqName4);

        updateButtonStates();
    }

    public final void resetSlots() {
        bannerFront.setVisibility(View.VISIBLE);
        bannerBack.setVisibility(View.VISIBLE);

        // Each slot shows its status again, and its button gets its digit back in place of the
        // text set when an answer started. Slots with a pick move their icons: slot 1 to the
        // parent's start, slot 3 to the start and above the front banner, slot 4 above the front
        // banner; slot 2 keeps its layout.
        slot1.showStatus();
        answerButton1.setText("1");
        answerButton1.setGravity(Gravity.CENTER);
        if (slot1Id > 0) {
            RelativeLayout.LayoutParams star1_params = (RelativeLayout.LayoutParams) slot1.iconImage.getLayoutParams();
            star1_params.removeRule(RelativeLayout.ALIGN_PARENT_END);
            star1_params.addRule(RelativeLayout.ALIGN_PARENT_START, R.id.answer_row);
        }

        slot2.showStatus();
        answerButton2.setText("2");
        answerButton2.setGravity(Gravity.CENTER);

        answerButton3.setText("3");
        slot3.showStatus();
        answerButton3.setGravity(Gravity.CENTER);
        if (slot3Id > 0) {
            RelativeLayout.LayoutParams star3_params = (RelativeLayout.LayoutParams) slot3.iconImage.getLayoutParams();
            star3_params.removeRule(RelativeLayout.ALIGN_PARENT_END);
            star3_params.addRule(RelativeLayout.ALIGN_PARENT_START, R.id.answer_row);
            star3_params.removeRule(RelativeLayout.BELOW);
            star3_params.addRule(RelativeLayout.ABOVE, R.id.banner_1a);
        }

        answerButton4.setText("4");
        slot4.showStatus();
        answerButton4.setGravity(Gravity.CENTER);
        if (slot4Id > 0) {
            RelativeLayout.LayoutParams star4_params = (RelativeLayout.LayoutParams) slot4.iconImage.getLayoutParams();
            star4_params.removeRule(RelativeLayout.BELOW);
            star4_params.addRule(RelativeLayout.ABOVE, R.id.banner_1a);
        }

        resultShown = false;
    }

    // odd counters load into the back banner, even ones into the front banner
    public final void loadBannerSlot(int advanceCounter, int advanceIndex) {
        // The index counts from 1, and values outside 1 to bannerCount are ignored, leaving the
        // view unchanged. For example, counter 3001 with index 2 loads bannerBitmaps.get(1) into
        // the back view and sets backIndex to 2; counter 3002 with index 3 loads the front view
        // and sets frontIndex to 3.
        if (advanceCounter % 2 == 1) {
            if ((advanceIndex <= bannerCount) && ((advanceIndex > 0))) {
                bannerBack.setAdjustViewBounds(true);
                bannerBack.setScaleType(ImageView.ScaleType.FIT_CENTER);
                bannerBack.setImageBitmap(bannerBitmaps.get(advanceIndex - 1));
                backIndex = advanceIndex;
                backBannerUrl = bannerUrls[advanceIndex - 1];
            }
        } else {
            if ((advanceIndex <= bannerCount) && ((advanceIndex > 0))) {
                bannerFront.setAdjustViewBounds(true);
                bannerFront.setScaleType(ImageView.ScaleType.FIT_CENTER);
                bannerFront.setImageBitmap(bannerBitmaps.get(advanceIndex - 1));
                frontIndex = advanceIndex;
                frontBannerUrl = bannerUrls[advanceIndex - 1];
            }
        }
    }

    public final void restartBanners() {
        // Cancels the scheduled tasks first so nothing slides while the lists are rebuilt. Unlike
        // onCreate, this method saves no default banner for a missing file and has no default
        // fallback; without a URL list, bannerCount becomes 0 and no tasks are posted again.
        resetHandler.removeCallbacksAndMessages(null);
        slideHandler.removeCallbacksAndMessages(null);
        transitioning = true;

        loadEventState();

        // reload the banners with the new ads
        if (eventModel.currentEvent.getmEvtAdUrlList() != null) {
            bannerCount = eventModel.currentEvent.getmEvtAdUrlList().length;

            // Reset in both directions here, unlike onCreate, which only ever clears it.
            if (bannerCount > 1) singleBanner = false;
            else singleBanner = true;

            bannerBitmaps = new ArrayList<>();

            for (int counter = 1; counter <= bannerCount; counter++) {
                File bannerFile = new File(activity.getFilesDir(), "banner" + counter + ".jpg");
                if (bannerFile.exists()) {
                    Bitmap b = BitmapFactory.decodeFile(bannerFile.getAbsolutePath());
                    if (b != null) bannerBitmaps.add(b);
                }
                // A missing or unreadable file keeps its place as null, as in onCreate.
                if (bannerBitmaps.size() < counter) bannerBitmaps.add(null);
            }

            bannerUrls = eventModel.currentEvent.getmEvtAdUrlList();
            // Taken again from the same array, so it matches the number of bitmaps built above.
            bannerCount = bannerUrls.length;
            startIndex = 1;
            // Far from zero and even, as in onCreateView: the first banner goes into the front view.
            slideCounter = bannerCount * 1000;
            flipOnX = true;

            // set the first banner
            if (bannerCount > 0) {
                bannerFront.setAdjustViewBounds(true);
                bannerFront.setScaleType(ImageView.ScaleType.FIT_CENTER);
                bannerFront.setImageBitmap(bannerBitmaps.get(0));
                // Alpha 1 makes the next crossfadeBanners treat the front view as the visible one.
                bannerFront.setAlpha(1.0f);

                frontBannerUrl = bannerUrls[0];
            }

            // slide the back banner out of view
            slideBackBannerOut();

            // slide the front banner back in
            ObjectAnimator slideBackBanner = ObjectAnimator.ofFloat(bannerFront, "translationX", -(bannerFront.getWidth() + 50), 0);
            // Brings the front view back from its width plus 50 px to the left to translation 0,
            // over the default 300 ms.
            AnimatorSet syncBackBanner = new AnimatorSet();

            syncBackBanner.play(slideBackBanner);
            syncBackBanner.start();

            transitioning = false;
            // Called directly to post the reset and auto-slide tasks again for the new banner
            // count; it also reruns the first-load and alpha checks.
            onResume();
        } else {
            bannerCount = 0;
        }
    }

    public final void updateButtonStates() {
        // A button is enabled only for a slot id of 1 or more; both 0 and the -1 set without an
        // event disable it.
        if (slot1Id > 0) answerButton1.setEnabled(true);
        else answerButton1.setEnabled(false);

        if (slot2Id > 0) answerButton2.setEnabled(true);
        else answerButton2.setEnabled(false);

        if (slot3Id > 0) answerButton3.setEnabled(true);
        else answerButton3.setEnabled(false);

        if (slot4Id > 0) answerButton4.setEnabled(true);
        else answerButton4.setEnabled(false);
    }

    public final void slideBackBannerOut() {
        // back banner out
        ObjectAnimator slideBackBanner = ObjectAnimator.ofFloat(bannerBack, "translationX", 0, -(bannerBack.getWidth() + 50));
        AnimatorSet syncBackBanner = new AnimatorSet();

        syncBackBanner.play(slideBackBanner);
        syncBackBanner.start();
    }

    /**
     * Writes a two-digit seconds value to tsVal and, in the last two modes, sets colors or text on
     * tsLabel; now is in milliseconds, as the / 1000 splits show. A negative pickMode with a
     * positive endingSec counts down through a repeating period; 0 to 59 counts to that second of
     * the minute; above 100 counts to the next multiple of pickMode - 100 seconds. Values from 60
     * to 100 leave both views unchanged.
     */
    public final void updateCountdown(long now, int pickMode, int endingSec, TextView tsVal, TextView tsLabel) {
        // countdown over a repeating period
        if (pickMode < 0 && endingSec > 0) {
            long period = endingSec;
            // endingSec is used in the same unit as now. For example, period 30000 and now
            // 1000012345 give a remainder of 22345 and remaining 7655, shown as "07".
            double remaining = period - (now - now / period * period);
            tsVal.setText(String.format("%02d", (int) (remaining / 1000.0)));
        }

        // countdown to a fixed second of the minute
        if (pickMode >= 0 && pickMode < 60) {
            // now is split into whole seconds, the leftover milliseconds and the second within the
            // minute.
            long seconds = now / 1000L;
            long millis = now - seconds * 1000L;
            long secOfMinute = seconds % 60L;
            long target = pickMode;
            long diff = target - secOfMinute;
            int color;
            // diff from 16 to 35 gives white_fish. Otherwise, wrapped (the seconds to the target
            // counted through the end of the minute) from 16 to 35 also gives white_fish.
            // Otherwise the label is green when either diff or wrapped is 6 to 15, and
            // pixie_marble if not. With target 30: second 0 gives diff 30, white; second 20 gives
            // diff 10, green; second 27 gives diff 3 and wrapped 63, pixie_marble. With target 5,
            // second 50 gives wrapped 15, green.
            if (diff > 35L || diff <= 15L || diff < 0L) {
                long wrapped = 60L - secOfMinute + target;
                if (wrapped > 35L || wrapped <= 15L) {
                    color = diff <= 15L && diff > 5L && diff >= 0L || wrapped <= 15L && wrapped > 5L
                            ? getResources().getColor(R.color.hand_col_green)
                            : getResources().getColor(R.color.pixie_marble);
                } else {
                    color = getResources().getColor(R.color.white_fish);
                }
            } else {
                color = getResources().getColor(R.color.white_fish);
            }
            tsLabel.setTextColor(color);

            double ms;
            // If the target second has been reached or passed this minute, the count runs to it in
            // the next minute. With target 30: 20.400 s gives 9600 ms, shown as "09"; 45.000 s
            // gives 60000 - 45000 + 30000 = 45000, shown as "45"; exactly 30.000 s gives 60000,
            // shown as "60".
            if (secOfMinute >= target)
                ms = 60000L - (secOfMinute * 1000L + millis) + pickMode * 1000;
            else
                ms = pickMode * 1000 - (secOfMinute * 1000L + millis);

            tsVal.setText(String.format("%02d", (int) (ms / 1000.0)));
        }

        // countdown to the next multiple of (pickMode - 100) seconds
        if (pickMode > 100) {
            // step is at least 1, since pickMode is above 100. mStart is the next multiple of step
            // strictly above the current second: step 15 at second 30 gives 45, and at second 47
            // gives 60, shown as "00".
            int step = pickMode - 100;
            long seconds = now / 1000L;
            long millis = now - seconds * 1000L;
            long secOfMinute = seconds % 60L;
            int mStart = ((int) (secOfMinute / step) + 1) * step;
            if (mStart == 60) tsLabel.setText(String.format("%02d", 0));
            else tsLabel.setText(String.format("%02d", mStart));

            long target = mStart;
            // The label turns pixie_marble in the last 5 seconds before mStart and is white_fish
            // otherwise; step 15 at second 47 leaves 13, so it stays white_fish.
            if (target - secOfMinute <= 5L)
                tsLabel.setTextColor(getResources().getColor(R.color.pixie_marble));
            else
                tsLabel.setTextColor(getResources().getColor(R.color.white_fish));

            double ms;
            if (secOfMinute >= target)
                ms = 60000L - (secOfMinute * 1000L + millis) + mStart * 1000;
            else
                ms = mStart * 1000 - (secOfMinute * 1000L + millis);

            // Step 15 at 47.250 s gives ms = 60000 - 47250 = 12750, shown as "12".
            tsVal.setText(String.format("%02d", (int) (ms / 1000.0)));
        }
    }
}
