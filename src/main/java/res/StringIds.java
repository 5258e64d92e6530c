/*
 * Publishes string resource ids as static fields that callers read instead of R. The fields are
 * public and not final, so any code can reassign them. The abstract class only groups them and is
 * not instantiated directly.
 */
package res;

import com.melleza.R;

public abstract class StringIds {
    public static int cancel = R.string.cancel;
    public static int confirm_purchase_message = R.string.confirm_purchase_message;
    public static int no_network = R.string.no_network;
    public static int plans_info = R.string.plans_info;
    public static int proceed = R.string.proceed;
    public static int progress_message = R.string.progress_message;
    public static int progress_title = R.string.progress_title;
    public static int upgrade_message_end = R.string.upgrade_message_end;
    public static int upgrade_message_start = R.string.upgrade_message_start;
    public static int upgrade_title = R.string.upgrade_title;
}
