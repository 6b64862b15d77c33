package com.pelnelia.fbwrapper;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

public class ScrollFabBehaviour extends FloatingActionButton.Behavior {
    @Override
    public void a(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.a(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        if (dyConsumed>0&&child.getVisibility()== View.VISIBLE){
            child.b();
        }else if (dyConsumed<0&&child.getVisibility()!=View.VISIBLE){
            child.a();
        }
    }
}
