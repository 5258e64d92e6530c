/*
 * Integer ids for theme attributes, held in reassignable public static fields.
 */
package ids;

public abstract class StyleIds {
    public static int themeAccent     = 2130968623;
    public static int themeBackground = 2130969171;
    public static int themeText       = 2130969399;
}
