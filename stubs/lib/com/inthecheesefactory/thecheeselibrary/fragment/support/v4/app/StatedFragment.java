// Stand-in for thecheeselibrary's StatedFragment
// (com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.StatedFragment): a Fragment that
// keeps its saved state in its arguments, so the state also survives the view being destroyed on the
// back stack, and hands it to onSaveState / onRestoreState.
package com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class StatedFragment extends Fragment {
    private static final String KEY_STATE = "internalSavedViewState";

    private Bundle savedState;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null && arguments.getBundle(KEY_STATE) != null) {
            savedState = arguments.getBundle(KEY_STATE);
            onRestoreState(savedState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveStateToArguments();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        saveStateToArguments();
    }

    private void saveStateToArguments() {
        Bundle arguments = getArguments();
        if (getView() != null) {
            savedState = new Bundle();
            onSaveState(savedState);
        }
        if (arguments != null && savedState != null) {
            arguments.putBundle(KEY_STATE, savedState);
        }
    }

    /** Called when the fragment's state is saved: put what is to be kept into outState. */
    protected void onSaveState(Bundle outState) {
    }

    /** Called from onActivityCreated with the state onSaveState put away, when there is one. */
    protected void onRestoreState(Bundle savedInstanceState) {
    }
}
