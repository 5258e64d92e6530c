/*
 * Integer view ids grouped by name prefix. The fields are public static but not final, so any code
 * can reassign them. They are also not compile-time constants, so they cannot serve as case labels
 * in a switch.
 */
package ids;

public abstract class ViewIds {
    /**
     * The button values continue straight on from the text group; together the icon, layout, text
     * and button groups form one unbroken run of values.
     */
    public static int buttonSave   = 2131296297;
    public static int buttonCancel = 2131296298;
    public static int buttonDelete = 2131296299;
    public static int buttonEdit   = 2131296300;
    public static int buttonAdd    = 2131296301;
    public static int buttonClose  = 2131296302;
    public static int buttonRefresh = 2131296303;

    /**
     * The label values form their own consecutive run, apart from the other groups.
     */
    public static int labelDate = 2131297195;
    public static int labelName = 2131297196;
    public static int labelNotes = 2131297197;
    public static int labelType = 2131297198;
    public static int labelStatus = 2131297199;
    public static int labelPatient = 2131297200;
    public static int labelCount = 2131297201;
    public static int labelTotal = 2131297202;
    public static int labelTitle = 2131297203;
    public static int labelSubtitle = 2131297204;
    public static int labelDetail = 2131297205;
    public static int labelError = 2131297206;
    public static int labelFooter = 2131297207;

    public static int iconAdd     = 2131296271;
    public static int iconEdit    = 2131296272;
    public static int iconDelete  = 2131296273;
    public static int iconSave    = 2131296274;
    public static int iconClose   = 2131296275;
    public static int iconRefresh = 2131296276;
    public static int iconSearch  = 2131296277;
    public static int iconCalendar = 2131296278;
    public static int iconList   = 2131296279;
    public static int iconInfo   = 2131296280;
    public static int iconWarning = 2131296281;

    public static int layoutRow    = 2131296282;
    public static int layoutCard   = 2131296283;
    public static int layoutDialog = 2131296284;
    public static int layoutList   = 2131296285;
    public static int layoutHeader = 2131296286;
    public static int layoutFooter = 2131296287;
    public static int layoutEmpty  = 2131296288;
    public static int layoutProgress = 2131296289;
    public static int layoutForm   = 2131296290;

    /**
     * These text ids are separate from the label group; for example, textDate and labelDate hold
     * different values.
     */
    public static int textAllergy = 2131296291;
    public static int textDate = 2131296292;
    public static int textPatient = 2131296293;
    public static int textMessage = 2131296294;
    public static int textEmpty = 2131296295;
    public static int textHint = 2131296296;
}
