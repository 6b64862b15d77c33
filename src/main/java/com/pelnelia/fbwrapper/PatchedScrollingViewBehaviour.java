/*
 * Measures a full-height scrolling view placed under an app bar in a CoordinatorLayout, giving it
 * room for the part of the app bar that can scroll away. Only children whose layout height is
 * MATCH_PARENT and whose dependencies include a laid-out AppBarLayout are measured here. Every
 * other case returns false, so the coordinator measures the child itself.
 */
package com.pelnelia.fbwrapper;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class PatchedScrollingViewBehaviour extends AppBarLayout.ScrollingViewBehavior{
    public PatchedScrollingViewBehaviour() {
        super();
    }

    public PatchedScrollingViewBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        if(child.getLayoutParams().height == CoordinatorLayout.LayoutParams.MATCH_PARENT) {
            final List<View> dependencies = parent.getDependencies(child);
            if (dependencies.isEmpty()) {
                return false;
            }
            final AppBarLayout appBarLayout = findAppBarLayout(dependencies);
            if (appBarLayout != null) {
                // The custom height needs the app bar's measured height and scroll range, so it is
                // used only once the app bar has been laid out.
                if(ViewCompat.isLaidOut(appBarLayout)) {
                    if(ViewCompat.getFitsSystemWindows(appBarLayout)) {
                        ViewCompat.setFitsSystemWindows(child, true);
                    }
                    // measure the child with the parent height minus the app bar, plus its scroll range
                    int height = appBarLayout.getTotalScrollRange();
                    int specSize =
                            View.MeasureSpec.getSize(parentHeightMeasureSpec)
                                    - appBarLayout.getMeasuredHeight()
                                    + height;
                    // Example: a 1000 px parent and an app bar measured at 200 px with a 150 px
                    // scroll range give 1000 - 200 + 150 = 950, used as an AT_MOST bound.
                    int heightSpec = View.MeasureSpec.makeMeasureSpec(specSize, View.MeasureSpec.AT_MOST);
                    parent.onMeasureChild(
                            child,
                            parentWidthMeasureSpec,
                            widthUsed,
                            heightSpec,
                            heightUsed);
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns the first AppBarLayout in the list, or null if there is none.
     */
    private static AppBarLayout findAppBarLayout(List<View> views) {
        int size = views.size();
        for(int i = 0;i < size; i++) {
            View view = views.get(i);
            if(view instanceof AppBarLayout) {
                return (AppBarLayout) view;
            }
        }
        return null;
    }

}
