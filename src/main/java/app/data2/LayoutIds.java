package app.data2;

/**
 * Each name is its value in hex: 0x7f0c0000 is 2131492864, and adding 0x1d (29) gives 2131492893.
 * Declared in ascending order but not contiguous: 0x2c and 0x36 are absent, among others, so
 * adjacent fields do not imply adjacent values.
 */
public abstract class LayoutIds
{
    public static int layout7f0c001d = 2131492893;
    public static int layout7f0c001e = 2131492894;
    public static int layout7f0c001f = 2131492895;
    public static int layout7f0c0020 = 2131492896;
    public static int layout7f0c0021 = 2131492897;
    public static int layout7f0c0022 = 2131492898;
    public static int layout7f0c0023 = 2131492899;
    public static int layout7f0c0024 = 2131492900;
    public static int layout7f0c0025 = 2131492901;
    public static int layout7f0c0026 = 2131492902;
    public static int layout7f0c0027 = 2131492903;
    public static int layout7f0c0028 = 2131492904;
    public static int layout7f0c0029 = 2131492905;
    public static int layout7f0c002a = 2131492906;
    public static int layout7f0c002b = 2131492907;
    public static int layout7f0c002d = 2131492909;
    public static int layout7f0c002e = 2131492910;
    public static int layout7f0c002f = 2131492911;
    public static int layout7f0c0030 = 2131492912;
    public static int layout7f0c0031 = 2131492913;
    public static int layout7f0c0032 = 2131492914;
    public static int layout7f0c0033 = 2131492915;
    public static int layout7f0c0034 = 2131492916;
    public static int layout7f0c0035 = 2131492917;
    public static int layout7f0c0037 = 2131492919;
    public static int layout7f0c0038 = 2131492920;
    public static int layout7f0c0039 = 2131492921;
    public static int layout7f0c003a = 2131492922;
    public static int layout7f0c003b = 2131492923;
    public static int layout7f0c003e = 2131492926;
    public static int layout7f0c003f = 2131492927;
    public static int layout7f0c0043 = 2131492931;
    public static int layout7f0c0044 = 2131492932;
    public static int layout7f0c0045 = 2131492933;
    public static int layout7f0c0048 = 2131492936;
    public static int layout7f0c0058 = 2131492952;
    public static int layout7f0c0059 = 2131492953;
    public static int layout7f0c005a = 2131492954;
    public static int layout7f0c005b = 2131492955;
    public static int layout7f0c005c = 2131492956;
    public static int layout7f0c005e = 2131492958;
    public static int layout7f0c0060 = 2131492960;
    public static int layout7f0c0061 = 2131492961;
    public static int layout7f0c0064 = 2131492964;
    public static int layout7f0c0067 = 2131492967;
    public static int layout7f0c0068 = 2131492968;
    public static int layout7f0c006a = 2131492970;
    public static int layout7f0c007e = 2131492990;
    public static int layout7f0c009f = 2131493023;
    public static int layout7f0c00a0 = 2131493024;
    public static int layout7f0c00b0 = 2131493040;
    public static int layout7f0c00b2 = 2131493042;
    public static int layout7f0c00b3 = 2131493043;
    public static int layout7f0c00b4 = 2131493044;
    public static int layout7f0c00b5 = 2131493045;
    public static int layout7f0c00b6 = 2131493046;
    public static int layout7f0c00b7 = 2131493047;
    public static int layout7f0c00b8 = 2131493048;
    public static int layout7f0c00b9 = 2131493049;
    public static int layout7f0c00ba = 2131493050;
    public static int layout7f0c00bf = 2131493055;
    public static int layout7f0c00c0 = 2131493056;
    public static int layout7f0c00c1 = 2131493057;
    public static int layout7f0c00c2 = 2131493058;
    public static int layout7f0c00c3 = 2131493059;
    public static int layout7f0c00c4 = 2131493060;
    public static int layout7f0c00c5 = 2131493061;
    public static int layout7f0c00c6 = 2131493062;
    public static int layout7f0c00c7 = 2131493063;
    public static int layout7f0c00c8 = 2131493064;
    public static int layout7f0c00c9 = 2131493065;
    public static int layout7f0c00ce = 2131493070;
    public static int layout7f0c00cf = 2131493071;
    public static int layout7f0c00d0 = 2131493072;
    public static int layout7f0c00d2 = 2131493074;
    public static int layout7f0c00d3 = 2131493075;
    public static int layout7f0c00d4 = 2131493076;
    public static int layout7f0c00d5 = 2131493077;
    public static int layout7f0c00d6 = 2131493078;
}
