/*
 * Holds one style id as a mutable static int, read without an instance.
 */
package app.work;

public abstract class StyleIds {

    public static int styleId = 2131034118;
}
