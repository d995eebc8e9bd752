/*
 * Base activity for the app's screens. onCreate calls the subclass's setContentView, then shows or
 * hides the support action bar according to isToolbarEnabled, and enables the up arrow only when
 * isParentReachable holds and a parent class name exists. onPostCreate resolves the theme's
 * colorPrimary and passes it to onToolbarSwatchReady, so subclasses receive it after their views
 * are built. Pressing up starts the first parent class with CLEAR_TOP and finishes this screen.
 * With every default kept, the bar is shown without an up arrow.
 */
package com.IxneNo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the content, the action bar with its title and up
 * navigation, and hands the theme's toolbar colour to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers questions about the app's theme.
     */
    public static class ThemeHelper {

        /**
         * Returns whether the named theme family is the context's theme. "material" is active
         * when the theme defines colorPrimary, as every AppCompat (material) theme does; other
         * names are never active.
         */
        public boolean isThemeActive(Context context, String themeName) {
            if ("material".equals(themeName)) {
                // resolveAttribute returns true when the attribute resolves in this theme; the
                // TypedValue it fills is discarded because only presence matters.
                return context.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        // getSupportActionBar returns null when the theme supplies no action bar, so the toolbar
        // switches below have nothing to act on in that case.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                // Both parts must hold. With the defaults (false and a null array) the arrow is
                // off; a subclass that returns true and a one-name array gets the arrow.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassName() != null);
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Hands the theme's colorPrimary to {@link #onToolbarSwatchReady} once the subclass has built
     * its views in onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The accent argument is -1, which onToolbarSwatchReady's contract reads as no accent
        // colour.
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Up navigates to the first parent class named, clearing the screens above it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives its up/home button.
        if (item.getItemId() == android.R.id.home) {
            String parent = getParentClassName();
            if (parent != null) {
                // With FLAG_ACTIVITY_CLEAR_TOP, a parent already in the task is brought forward
                // and the screens above it are finished, rather than a second copy being stacked
                // on top.
                startActivity(new Intent().setClassName(this, parent)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Other items, and up when no parent is named, fall through to the framework default.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the first class getParentClassNamesArray() names, or null when it names none.
     */
    private String getParentClassName() {
        String[] names = getParentClassNamesArray();
        // A null array and an empty array both give null, and onOptionsItemSelected then leaves up
        // unhandled.
        return names != null && names.length > 0 ? names[0] : null;
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Shows the title on the action bar.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Builds the options menu after the subclass has inflated its items.
     * @param flag unused; no items of the base screen depend on it
     * @return true, so the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Only the menu reaches the Activity overload; the inflater and flag are not passed on.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called after onCreate with the toolbar colour, and the accent colour or -1 for none.
     */
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
    }

    /** Returns whether the action bar is shown. */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Returns whether up navigation may be offered. */
    protected boolean isParentReachable() {
        return false;
    }

    /** Returns the fully qualified class names of the parent screens; up goes to the first. */
    protected String[] getParentClassNamesArray() {
        return null;
    }

    /** Returns whether this is a detail screen. Nothing here reads it. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Returns whether the screen colours its own window. Nothing here reads it. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The screen type an analytics SDK would report; uncalled by the stand-ins. */
    protected String getActivityTypeForAnalytics() {
        return null;
    }

    /** The screen title an analytics SDK would report; uncalled by the stand-ins. */
    protected String getActivityTitleForAnalytics() {
        return null;
    }

    /** Called by an ad SDK when a delayed ad may load; uncalled by the stand-ins. */
    public void onDelayedAdLoad() {
    }
}
