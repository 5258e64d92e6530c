/*
 * Exposes one mutable static int resource id for other code to reference.
 */
package app.dimens;

public abstract class MiscIds {

  public static int iconResId = 2130969460;

}
