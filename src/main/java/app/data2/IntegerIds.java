/*
 * Holds one fixed literal id and one drawable id copied from R.
 */
package app.data2;

import com.melleza.R;

public abstract class IntegerIds
{
    public static int boolA = 2131689472;

    public static int notificationIcon = R.drawable.notificationicon;
}
