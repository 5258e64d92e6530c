package app.data2;

/**
 * Each name holds its value in hex, e.g. 0x7f080077 = 2131230839. The values rise but have gaps,
 * so a missing entry cannot be computed from its neighbours. The fields are non-final, so they are
 * not compile-time constants and cannot serve as case labels.
 */
public abstract class DrawableIds
{
    public static int drawable7f080077 = 2131230839;
    public static int drawable7f080078 = 2131230840;
    public static int drawable7f080079 = 2131230841;
    public static int drawable7f08007c = 2131230844;
    public static int drawable7f08007f = 2131230847;
    public static int drawable7f080083 = 2131230851;
    public static int drawable7f08008d = 2131230861;
    public static int drawable7f0800aa = 2131230890;
    public static int drawable7f0800ab = 2131230891;
    public static int drawable7f0800ad = 2131230893;
    public static int drawable7f0800ae = 2131230894;
    public static int drawable7f0800af = 2131230895;
    public static int drawable7f0800b7 = 2131230903;
    public static int drawable7f0800b8 = 2131230904;
    public static int drawable7f0800ba = 2131230906;
    public static int drawable7f0800bd = 2131230909;
    public static int drawable7f0800d6 = 2131230934;
    public static int drawable7f0800d8 = 2131230936;
    public static int drawable7f0800da = 2131230938;
    public static int drawable7f0800de = 2131230942;
    public static int drawable7f0800e0 = 2131230944;
    public static int drawable7f0800e8 = 2131230952;
    public static int drawable7f0800e9 = 2131230953;
    public static int drawable7f0800eb = 2131230955;
    public static int drawable7f0800ec = 2131230956;
    public static int drawable7f0800ef = 2131230959;
    public static int drawable7f0800f0 = 2131230960;
    public static int drawable7f0800f1 = 2131230961;
    public static int drawable7f0800f2 = 2131230962;
    public static int drawable7f0800f5 = 2131230965;
    public static int drawable7f0800fa = 2131230970;
    public static int drawable7f0800fc = 2131230972;
    public static int drawable7f0800fd = 2131230973;
    public static int drawable7f080100 = 2131230976;
    public static int drawable7f08014f = 2131231055;
    public static int drawable7f080159 = 2131231065;
    public static int drawable7f08015a = 2131231066;
    public static int drawable7f08015d = 2131231069;
    public static int drawable7f08015f = 2131231071;
}
