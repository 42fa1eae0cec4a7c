/*
 * Shows a title-less board size picker dialog whose radio buttons each carry a BoardSize tag.
 * Checking one reports that size to the host activity, logs an analytics event and closes the
 * dialog. The host activity must implement both EditDialogListener and ITrackerProvider, because
 * the check listener casts getActivity() to each of them.
 */
package com.ralrolin.schoolyardmatching.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralrolin.schoolyardmatching.ITrackerProvider;
import com.ralrolin.schoolyardmatching.R;

public class GameSizeFragment extends DialogFragment {
    private static final String TAG = "GameSizeFragment";
    View mDialogView;

    /**
     * Takes no arguments, so the fragment carries no state into the dialog.
     */
    public static GameSizeFragment newInstance() {
        GameSizeFragment frag = new GameSizeFragment();
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the dialog's content is set, which is
        // why it is done here rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    public enum BoardSize {
        SMALL, MEDIUM, LARGE
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment, so the chosen board size can be passed to the activity.
     */
    public interface EditDialogListener {
        void updateResult(BoardSize size);
    }

    RadioGroup mSizeRadioGroup;
    Button mPlayButton;
    Button mCancelButton;

    private RadioGroup.OnCheckedChangeListener gameSizeDialog_OnCheckListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            EditDialogListener activity = (EditDialogListener) getActivity();
            // Looks up the checked button and reads the BoardSize tag that onCreateView placed on
            // it; checking the gameSizeMedium button, for example, yields MEDIUM.
            BoardSize size = (BoardSize) mDialogView.findViewById(mSizeRadioGroup.getCheckedRadioButtonId()).getTag();
            activity.updateResult(size);
            // Get tracker.
            Tracker t = ((ITrackerProvider)getActivity()).getTracker();
            // Build and send an Event.
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setAction("game_difficulty")
                    .setLabel(size.name())
                    .build());

            // Checking any size ends the dialog, so there is no separate confirm step.
            dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background leaves only the inflated layout's own drawing visible.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mDialogView = inflater.inflate(R.layout.game_size_fragment, container, false);

        mSizeRadioGroup = (RadioGroup) mDialogView.findViewById(R.id.gameSizeRadioGroup);
        // The listener and the three size tags are both set before the view is returned, so by the
        // time a check can happen every button already carries its size.
        mSizeRadioGroup.setOnCheckedChangeListener(gameSizeDialog_OnCheckListener);
        mDialogView.findViewById(R.id.gameSizeSmall).setTag(BoardSize.SMALL);
        mDialogView.findViewById(R.id.gameSizeMedium).setTag(BoardSize.MEDIUM);
        mDialogView.findViewById(R.id.gameSizeLarge).setTag(BoardSize.LARGE);

        return mDialogView;
    }
}
