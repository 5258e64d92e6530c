package app.viewmodel;

import com.melleza.R;

/**
 * Holds a view id resource.
 */

public abstract class ResourceIds {
    /**
     * Not final, so any caller can reassign this id at runtime.
     */
    public static int initializerTag = R.id.i_initializerTag;
}
