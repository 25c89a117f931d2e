package com.TorbeRo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content layout and title, and refreshes ads on resume when
 * the screen has them.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** A value computed once and then kept. */
    static class LazyFlag {
        boolean initialized;
        boolean value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasAds()) {
            refreshAds();
        }
    }

    public void refreshAds() {
        AdsHelper.refresh();
    }

    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract boolean hasAds();

    protected abstract void setContentLayout();

    public abstract String[] getActivityClasses();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract void applyToolbarColors(int backgroundColor, int foregroundColor);
}
