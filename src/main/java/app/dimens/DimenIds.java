/*
 * Exposes three mutable static int resource ids for other code to reference.
 */
package app.dimens;

public abstract class DimenIds {

  public static int resIdFirst = 2131165336;

  public static int resIdSecond = 2131165337;

  public static int resIdThird = 2131165338;

}
