/*
 * Shows the event list that an EventStore loads from a file, and hands the chosen position to the
 * hosting activity. newInstance passes a name and an index as arguments. onCreate reads the index
 * as the preselected row, loads the store and takes the shared AppState. onCreateView wires the
 * list, the floating button and a progress bar, and posts a reload when AppState is not yet
 * loaded. isReady gates item clicks: ItemClickDispatcher clears it while a selection is being
 * handled, and onLoadFinished sets it again. onDetach drops any pending handler work.
 */
package com.syvivio.upixarena.Views;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import state.AppState;
import com.syvivio.upixarena.Controllers.EventAdapter;
import com.syvivio.upixarena.Controllers.EventSelectionCallback;
import com.syvivio.upixarena.Model.EventStore;
import com.syvivio.upixarena.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import app.ui.dialog.Dialogs;

public class HomeFragment extends Fragment {
    /**
     * Argument keys that newInstance writes and onCreate reads back.
     */
    private static final String LIST_NAME = "eventList";
    private static final String EVENT_INDEX = "EVENT_INDEX";

    public EventStore eventRepository;
    public ListView eventList;
    public FloatingActionButton fab;
    /**
     * True while the list accepts a new selection. An item click clears it until onLoadFinished,
     * or a refused selection, sets it again.
     */
    public boolean isReady;
    public EventAdapter adapter;
    public EventSelectionCallback host;
    public androidx.fragment.app.FragmentActivity activity;
    /**
     * -1 means no row is chosen. onCreate overwrites it with the index argument, or with 0 when
     * there are no arguments.
     */
    public int selectedIndex = -1;
    public ProgressBar progressBar;
    public AppState appState;
    public Handler handler;

    /**
     * The values go into the arguments Bundle, which the framework keeps across fragment
     * re-creation, so onCreate reads the index from there.
     */
    public static HomeFragment newInstance(String name, int index) {
        boolean premium = Dialogs.hasPremiumAccess;
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(LIST_NAME, name);
        args.putInt(EVENT_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The remove button is handled by DialogButtonListener and cancel just closes the dialog. The OK
     * button is hidden.
     */
    public static void showInfoDialog(HomeFragment fragment) {
        // Needs an attached fragment: getActivity() supplies the inflater, and the activity field,
        // set in onCreate, supplies the dialog context.
        Activity activity = fragment.getActivity();
        Context context = fragment.activity;
        View alertView = activity.getLayoutInflater()
                .inflate(R.layout.about_dialog, (ViewGroup) null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setCancelable(true);
        builder.setView(alertView);
        AlertDialog alert = builder.create();
        TextView title = (TextView) alertView.findViewById(R.id.dialog_title);
        Button removeBtn = (Button) alertView.findViewById(R.id.remove_btn);
        Button cancelBtn = (Button) alertView.findViewById(R.id.cancel_btn);
        Button okBtn = (Button) alertView.findViewById(R.id.ok_btn);
        ((ImageView) alertView.findViewById(R.id.dialog_ico)).setImageResource(R.drawable.icon_web);
        title.setText(context.getResources().getString(R.string.msg_about_web));
        okBtn.setVisibility(View.GONE);

        removeBtn.setOnClickListener(
                new DialogButtonListener(fragment, alert, 1));
        cancelBtn.setOnClickListener(
                new DialogCancelListener(alert, 0));

        alert.show();
    }


    /**
     * Undoes the busy state that an item click sets: it enables the button, hides the progress bar
     * and lets the list accept clicks again.
     */
    public final void onLoadFinished() {
        this.fab.setEnabled(true);
        this.progressBar.setVisibility(View.GONE);
        this.isReady = true;
    }


    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        boolean premium = Dialogs.hasPremiumAccess;
        // The host activity must implement EventSelectionCallback, or this cast throws
        // ClassCastException on attach.
        this.host = (EventSelectionCallback) getActivity();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        boolean premium = Dialogs.hasPremiumAccess;
        this.activity = getActivity();
        this.eventRepository = new EventStore();
        // Events are loaded here, before onCreateView reads eventRepository.events.
        this.eventRepository.loadFromFile(this.activity);
        if (getArguments() != null) {
            getArguments().getString(LIST_NAME);
            this.selectedIndex = getArguments().getInt(EVENT_INDEX);
        } else {
            // Without arguments, the first row is preselected.
            this.selectedIndex = 0;
        }
        // One AppState instance is shared through the static field and created on first use.
        if (AppState.instance == null) {
            AppState.instance = new AppState();
        }
        this.appState = AppState.instance;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                                   Bundle bundle) {
        boolean premium = Dialogs.hasPremiumAccess;
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View fragmentView = layoutInflater.inflate(R.layout.fragment_home, viewGroup, false);
        this.eventList = (ListView) fragmentView.findViewById(R.id.event_list);
        this.eventList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.progressBar = (ProgressBar) fragmentView.findViewById(R.id.url_progress_bar);
        this.progressBar
                .getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_IN);
        this.progressBar.setVisibility(View.GONE);
        this.isReady = true;
        this.fab = (FloatingActionButton) fragmentView.findViewById(R.id.fab);
        // The button starts grey and turns green only once a row is checked.
        this.fab.setBackgroundTintList(
                ColorStateList.valueOf(getResources().getColor(R.color.grey3)));

        // With no loaded events, the list gets no adapter and neither the list nor the button gets
        // listeners, so nothing can be selected.
        if (this.eventRepository.events != null) {
            this.adapter = new EventAdapter(getActivity(), this.eventRepository.events);
            this.eventList.setAdapter(this.adapter);

            if (this.selectedIndex != -1) {
                this.eventList.setItemChecked(this.selectedIndex, true);
                // Scrolls the preselected row to 50 pixels below the top of the list.
                this.eventList.setSelectionFromTop(this.selectedIndex, 50);
                this.fab.setBackgroundTintList(
                        ColorStateList.valueOf(getResources().getColor(R.color.green)));
                this.eventList.getCheckedItemPosition();
            }

            this.eventList.setOnItemClickListener(new ItemClickDispatcher(this, 0));
            this.eventList.setOnScrollListener(new ListScrollListener(this));
            this.fab.setOnClickListener(new ViewClickListener(3, this));
        }

        // Created during onCreateView on the main thread, so posted work runs there.
        this.handler = new Handler();
        ReloadRunnable reloadRunnable = new ReloadRunnable(1, this);
        // The reload is posted only while AppState is not yet loaded, and it runs after this
        // method has returned the view.
        if (!this.appState.loaded) {
            this.handler.post(reloadRunnable);
        }

        return fragmentView;
    }

    @Override
    public final void onDetach() {
        // progressBar and handler are assigned in onCreateView, so they are null if no view was
        // ever created.
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.GONE);
        }
        if (this.handler != null) {
            // Passing null removes every pending callback and message, including a reload that has
            // not run yet.
            this.handler.removeCallbacksAndMessages(null);
        }
        super.onDetach();
    }
}
