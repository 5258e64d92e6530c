/*
 * Keeps eight fixed literal ids, attrA to attrH, followed by array ids copied from R.array when
 * StyleIds is first initialized; all are public, static and reassignable.
 */
package app.data2;

import com.melleza.R;

public abstract class StyleIds
{
    /**
     * The literals rise in uneven steps and are not read from R, so they keep these values
     * whatever ids a build assigns.
     */
    public static int attrA = 2130903040;
    public static int attrB = 2130903044;
    public static int attrC = 2130903048;
    public static int attrD = 2130903050;
    public static int attrE = 2130903051;
    public static int attrF = 2130903053;
    public static int attrG = 2130903054;
    public static int attrH = 2130903055;

    public static int attributeSet2Values = R.array.attributeSet2Values;
    public static int attributeSet3Values = R.array.attributeSet3Values;
    public static int attributeSet4Values = R.array.attributeSet4Values;
    public static int bp_values = R.array.bp_values;
    public static int categoryFourOptions = R.array.categoryFourOptions;
    public static int categoryThreeOptions = R.array.categoryThreeOptions;
    public static int categoryTwoOptions = R.array.categoryTwoOptions;
    public static int glucose_units = R.array.glucose_units;
    public static int pickerValues = R.array.pickerValues;
    public static int themeNames = R.array.themeNames;
    public static int units = R.array.units;
    public static int userTypeChoices = R.array.userTypeChoices;
}
