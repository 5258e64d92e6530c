/*
 * Publishes menu resource ids as static fields, so callers read them here instead of from R.
 */
package res;

import com.melleza.R;

public abstract class MenuIds {
    public static int familyHistoryMenu = R.menu.familyhistorymenu;
    public static int medRecordsMenu = R.menu.medrecordsmenu;
    public static int menu_user_guide = R.menu.menu_user_guide;
    public static int tabMenu = R.menu.tabmenu;
}
