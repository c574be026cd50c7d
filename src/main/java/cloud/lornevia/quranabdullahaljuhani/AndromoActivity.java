/*
 * Base screen class: onCreate sets the subclass's content view, makes its toolbar the support
 * action bar and turns on the Up arrow when a parent is reachable, and Up in onOptionsItemSelected
 * starts the first parent name that findParentClass resolves. ParentChecker and the Up handler
 * both resolve parents through findParentClass, so a screen counts as having a parent in exactly
 * the cases where Up can start one. Subclasses supply the content, the flags and the parent names
 * through the abstract methods.
 */
package cloud.lornevia.quranabdullahaljuhani;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content, the toolbar and Up, and leads Up to the parent
 * screen named in getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go Up to.
     */
    public static class ParentChecker {
        /**
         * True when one of the activity's parent class names resolves to an activity class. The
         * style ("material") only names how Up is drawn, and every style draws it, so it is not
         * read here.
         */
        public boolean isReachable(Activity activity, String style) {
            // An activity that does not extend this class is never reachable, since only this
            // class offers getParentClassNamesArray.
            return activity instanceof AndromoActivity &&
                findParentClass(activity, ((AndromoActivity) activity).getParentClassNamesArray()) != null;
        }
    }

    /**
     * The first name, relative to the app's package, that is an activity class; null when none is.
     */
    static Class<?> findParentClass(Activity activity, String[] classNames) {
        if (classNames != null) {
            for (String className : classNames) {
                try {
                    // Names are joined to the running package, so "X" in package p is looked up as
                    // "p.X". A name that loads but is not an Activity is passed over like a
                    // missing one, and a null array or one with no match gives null.
                    Class<?> parentClass = Class.forName(activity.getPackageName() + "." + className);
                    if (Activity.class.isAssignableFrom(parentClass)) {
                        return parentClass;
                    }
                } catch (ClassNotFoundException e) {
                    // Try the next name
                }
            }
        }
        return null;
    }

    protected abstract void setContentView();
    protected abstract boolean isDetailActivity();
    protected abstract boolean isParentReachable();
    protected abstract boolean isToolbarEnabled();
    protected abstract boolean getHandleCustomWindowColor();
    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();
    public abstract String[] getParentClassNamesArray();
    /** Colors of the toolbar's image palette; -1 when the palette gives none. */
    protected abstract void onToolbarSwatchReady(int lightColor, int darkColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content has to be set before findViewById, or the toolbar lookup finds nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                // Once set, the toolbar is what getSupportActionBar returns below. A screen whose
                // toolbar is off or absent keeps the theme's action bar, which may be null.
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        // AppCompat hands the activity title on to the support action bar.
        setTitle(titleResId);
    }

    /**
     * Called by a subclass after it inflated its own items. The base adds no items of its own;
     * showMenu is what onCreateOptionsMenu returns, so it decides whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showMenu) {
        return showMenu;
    }

    /** Called when ads may be loaded after the screen has shown; subclasses load theirs. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up: back to the parent screen's existing instance, or a new one
            Class<?> parentClass = findParentClass(this, getParentClassNamesArray());
            if (parentClass != null) {
                // CLEAR_TOP closes the screens above an existing parent instance in the task
                // instead of stacking a second copy on top.
                startActivity(new Intent(this, parentClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // The screen closes even when no parent class resolves, so Up then works like Back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
