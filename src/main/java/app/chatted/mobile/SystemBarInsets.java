package app.chatted.mobile;

import android.app.Activity;
import android.view.View;

import androidx.core.view.ViewCompat;

/** Keeps a screen's content clear of the status and navigation bars. */
final class SystemBarInsets {

    private SystemBarInsets() {
    }

    /**
     * Pads the view by the system bars' insets plus extraDp on every side, again whenever the
     * insets change.
     */
    static void apply(Activity activity, View view, int extraDp) {
        int extra = Math.round(extraDp * activity.getResources().getDisplayMetrics().density);
        ViewCompat.setOnApplyWindowInsetsListener(view, (target, insets) -> {
            target.setPadding(
                insets.getSystemWindowInsetLeft() + extra,
                insets.getSystemWindowInsetTop() + extra,
                insets.getSystemWindowInsetRight() + extra,
                insets.getSystemWindowInsetBottom() + extra
            );
            return insets;
        });
    }
}
