package app.util;

/**
 * Helpers for ActionBar behaviour.
 */
public class ActionBarUtil {

    /**
     * Enable the show/hide animation of the given action bar, if there is one.
     */
    public static void enableShowHideAnimation(androidx.appcompat.app.ActionBar actionBar) {
        // A null action bar is accepted and ignored.
        if (actionBar == null) return;
        actionBar.setShowHideAnimationEnabled(true);
    }
}
