package com.telsaria.dovadobvsvdsdvhsd;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;

/** The base of the player screens: it sets the content view and the toolbar, and calls the
 * screens' hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether an activity has a parent screen to go up to.
     */
    public static class ParentChecker {

        /** True when one of the activity's parent class names is a class of this app.
         */
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        Class.forName(name);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not in this app; try the next one.
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /** The screen's views exist now, so the toolbar colour is handed on and the ad loaded.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        boolean found = getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        onToolbarSwatchReady(found ? value.data : -1, -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchEnabled) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called with the toolbar's colour (-1 when unknown) and the colour for the screen's icons
     * (-1: the toolbar theme's).
     */
    protected abstract void onToolbarSwatchReady(int vibrant, int appTint);

    /** Called once the screen is laid out, to load its ad.
     */
    public void onDelayedAdLoad() {
    }
}
