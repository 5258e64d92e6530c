/*
 * Exposes two menu resource ids from R as static fields.
 */
package app.data2;

import com.melleza.R;

public abstract class MenuIds {
    public static int menu_rad_list = R.menu.menu_rad_list;
    public static int home_menu = R.menu.home_menu;
}
