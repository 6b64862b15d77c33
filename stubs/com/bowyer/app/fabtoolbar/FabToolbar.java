// Stand-in for the FabToolbar library, which no registry serves: a bar of buttons that takes the
// floating button's place while it is expanded.
package com.bowyer.app.fabtoolbar;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class FabToolbar extends LinearLayout {
    private FloatingActionButton fab;

    public FabToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setVisibility(GONE);
    }

    public void setFab(FloatingActionButton fab) {
        this.fab = fab;
    }

    /** Shows the bar in place of the floating button. */
    public void expandFab() {
        fab.setVisibility(View.GONE);
        setVisibility(VISIBLE);
    }

    /** Hides the bar and brings the floating button back. */
    public void contractFab() {
        setVisibility(GONE);
        fab.setVisibility(View.VISIBLE);
    }

    /** Hides the bar, leaving the floating button as it is. */
    public void hide() {
        setVisibility(GONE);
    }
}
