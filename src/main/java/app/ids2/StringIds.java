/*
 * Holds a single mutable static int id used elsewhere as a title.
 */
package app.ids2;

public abstract class StringIds {

  public static int titleResId = 2131952740;

}
