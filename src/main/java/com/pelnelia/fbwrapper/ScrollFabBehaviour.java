package com.pelnelia.fbwrapper;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class ScrollFabBehaviour extends FloatingActionButton.Behavior {
    // main_layout names this behaviour, and the coordinator builds it through this constructor
    public ScrollFabBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Without this the coordinator reports no vertical scroll to onNestedScroll
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int axes) {
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        if (dyConsumed>0&&child.getVisibility()== View.VISIBLE){
            // Hidden as INVISIBLE: the coordinator passes no scroll to a GONE button, so it could not come back
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        }else if (dyConsumed<0&&child.getVisibility()!=View.VISIBLE){
            child.show();
        }
    }
}
