/*
 * Holds a single mutable static int id that other code reads.
 */
package app.ids2;

public abstract class LayoutIds {

  public static int resId = 2130968895;

}
