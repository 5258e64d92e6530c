package app.data2;

/**
 * Fields are non-final, so they are read at runtime and cannot be switch case labels.
 */
public abstract class StyleIds
{
    public static int attrA = 2130903040;
    public static int attrB = 2130903044;
    public static int attrC = 2130903048;
    public static int attrD = 2130903050;
    public static int attrE = 2130903051;
    public static int attrF = 2130903053;
    public static int attrG = 2130903054;
    public static int attrH = 2130903055;
}
