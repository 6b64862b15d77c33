/*
 * Builder that holds a menu and a colour, then applies a SRC_ATOP colour filter to the icon of
 * each item that has one.
 */
package com.pelnelia.fbwrapper;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;

/**
 * Tints the icons of a menu in one colour: MenuTinter.forMenu(menu).tint(color).apply(activity).
 */
public class MenuTinter {
    private final Menu menu;
    private int color;

    private MenuTinter(Menu menu) {
        this.menu = menu;
    }

    public static MenuTinter forMenu(Menu menu) {
        return new MenuTinter(menu);
    }

    public MenuTinter tint(int color) {
        this.color = color;
        return this;
    }

    public void apply(Activity activity) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                // mutate() gives this icon its own state, so the filter does not reach other users
                // of the same drawable resource.
                icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
}
