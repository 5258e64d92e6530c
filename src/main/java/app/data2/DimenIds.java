/*
 * Holds three fixed dimension ids as mutable static int literals.
 */
package app.data2;

public abstract class DimenIds
{
    public static int dimenA = 2131165184;
    public static int dimenB = 2131165185;
    public static int dimenC = 2131165186;
}
