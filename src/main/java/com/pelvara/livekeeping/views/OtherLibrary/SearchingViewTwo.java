package com.pelvara.livekeeping.views.OtherLibrary;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.pelvara.livekeeping.R;

/**
 * A search bar for a list screen: hidden until showSearch, it passes each change of its text to
 * the listener and the search key to onQueryTextSubmit. closeSearch empties the text (so the
 * listener sees "" and can reload the full list) and hides the bar.
 */
public class SearchingViewTwo extends FrameLayout {

    private final EditText etSearch;
    private OnQueryTextListener onQueryTextListener;
    private boolean searchOpen = false;
    private String oldQueryText = "";

    public SearchingViewTwo(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.views_searching_view_two, this, true);
        if (getBackground() == null) {
            setBackgroundResource(R.drawable.views_search_background);
        }
        etSearch = findViewById(R.id.etSearchingViewText);
        findViewById(R.id.ivSearchingViewClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newText = s.toString();
                // Only a real change is passed on, so emptying an empty field reloads nothing.
                if (onQueryTextListener != null && !newText.equals(oldQueryText)) {
                    onQueryTextListener.onQueryTextChange(newText);
                }
                oldQueryText = newText;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (onQueryTextListener != null) {
                onQueryTextListener.onQueryTextSubmit(etSearch.getText().toString());
            }
            hideKeyboard();
            return true;
        });
        etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        setVisibility(GONE);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        onQueryTextListener = listener;
    }

    /**
     * Sets the text cursor of the search field from a drawable resource (Android 10 and later).
     */
    public void setCursorDrawable(int drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            etSearch.setTextCursorDrawable(drawable);
        }
    }

    /**
     * True opens the bar at once; false leaves it closed until showSearch.
     */
    public void setOpenSearchStartup(boolean openSearchStartup) {
        if (openSearchStartup) {
            showSearch(false);
        }
    }

    public void showSearch(boolean animate) {
        if (searchOpen) {
            return;
        }
        searchOpen = true;
        setVisibility(VISIBLE);
        if (animate) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(200);
        }
        etSearch.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
    }

    public void closeSearch() {
        if (!searchOpen) {
            return;
        }
        searchOpen = false;
        etSearch.setText("");
        etSearch.clearFocus();
        hideKeyboard();
        setVisibility(GONE);
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
    }

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }
}
