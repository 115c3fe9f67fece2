package app.menu;

import android.view.MenuItem;
import android.view.View;

/** Menu item helpers. */
public final class MenuItemActions {
    private MenuItemActions() {}

    public static View actionView(MenuItem item) {
        return item.getActionView();
    }
}
