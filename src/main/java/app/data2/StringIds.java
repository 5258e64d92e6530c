package app.data2;

/**
 * Six consecutive values, 2131623937 through 2131623942, in declaration order.
 */
public abstract class StringIds
{
    public static int colorA = 2131623937;
    public static int colorB = 2131623938;
    public static int colorC = 2131623939;
    public static int colorD = 2131623940;
    public static int colorE = 2131623941;
    public static int colorF = 2131623942;
}
