/*
 * Subclasses supply the layout, toolbar and parent settings through abstract hooks, and onCreate
 * calls them in a fixed order: layout first, then the action bar, then a posted onDelayedAdLoad
 * that runs once onCreate has returned. The same findParent lookup serves both the Up press and,
 * through a subclass's isParentReachable, the Up arrow.
 */
package com.cymelin.alghayte;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every playlist screen. It sets the content view through the no-arg setContentView()
 * hook, shows the title and the Up arrow in the action bar, and sends Up to the first parent named
 * by getParentClassNamesArray() that this app can start.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether one of an activity's parents can be started, and which one.
     */
    public static class ParentHelper {
        public ParentHelper() {
        }

        /**
         * The style name is the look the parent is shown in; every parent of this app has the
         * same, so it doesn't narrow the choice.
         */
        public boolean checkParentReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * Names are tried in array order and the first one that resolves wins. An empty array, or
         * an activity that is not an AndromoActivity, gives null.
         */
        static Intent findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, className);
                // resolveActivity answers null for a class name that no installed activity
                // matches, so such a name is skipped rather than started.
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return intent;
                }
            }
            return null;
        }
    }

    /** Sets this screen's layout; onCreate calls it before the subclass looks up its views. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs right after super.onCreate, so a subclass's onCreate can look up its views as
        // soon as its own super call returns.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // new Handler() uses this thread's looper, so the post lets onCreate finish first.
        // isFinishing skips the load for a screen that was closed in the meantime.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called once the screen is up, so that ads load after the content.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's colour and its text colour when they are known; -1 means none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * The menu the subclass has filled is shown as it is.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean creating) {
        // super here is AppCompatActivity, so a subclass whose onCreateOptionsMenu(Menu) ends by
        // calling this overload does not call itself again.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = ParentHelper.findParent(this);
            if (parent != null) {
                // CLEAR_TOP brings a running parent instance forward and closes the activities
                // above it. When no parent resolves, Up falls through to super.
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
