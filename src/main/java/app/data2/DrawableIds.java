/*
 * Collects drawable ids in static int fields on an abstract class, so callers read them as
 * DrawableIds.name without an instance. The first group is fixed int literals; the second copies
 * values from the generated R.drawable class when DrawableIds is first initialized. Every field is
 * public and not final, so any code can reassign it, and none of them is a compile-time constant
 * usable as a switch case label.
 */
package app.data2;

import com.melleza.R;

public abstract class DrawableIds
{
    /**
     * Literal ids, listed in ascending order of value; because they are written into the source
     * rather than taken from R, they keep these numbers whatever ids a build assigns, so any
     * change to the drawable set must be checked against them by hand.
     */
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

    /**
     * From here each field reads its value from R.drawable; field names follow the resource names
     * but differ in case and underscores in places, for example alertIcon reads
     * R.drawable.alerticon.
     */
    public static int alert_icon = R.drawable.alert_icon;
    /**
     * alert_icon and alertIcon refer to two distinct resources, alert_icon and alerticon, so the
     * two fields are not interchangeable; the same holds for button_background and
     * buttonBackground, and for image_placeholder and imagePlaceholder.
     */
    public static int alertIcon = R.drawable.alerticon;
    public static int allDaysIcon = R.drawable.alldaysicon;
    public static int button_background = R.drawable.button_background;
    public static int buttonBackground = R.drawable.buttonbackground;
    public static int clinic_placeholder = R.drawable.clinic_placeholder;
    public static int close = R.drawable.close;
    /**
     * D holds R.drawable.d, the resource named by the same letter in lower case; E, H, m, p, r, u
     * and z follow the same pattern.
     */
    public static int D = R.drawable.d;
    public static int defaultPatientImage = R.drawable.defaultpatientimage;
    public static int deleteBackground = R.drawable.deletebackground;
    public static int deleteIcon = R.drawable.deleteicon;
    public static int dialog_icon = R.drawable.dialog_icon;
    public static int doctor_placeholder = R.drawable.doctor_placeholder;
    public static int drug_icon = R.drawable.drug_icon;
    public static int E = R.drawable.e;
    public static int errorIcon = R.drawable.erroricon;
    public static int excelIcon = R.drawable.excelicon;
    public static int fileIcon = R.drawable.fileicon;
    public static int gallery = R.drawable.gallery;
    public static int galleryIconBackground = R.drawable.galleryiconbackground;
    public static int guide_menu_icon = R.drawable.guide_menu_icon;
    public static int H = R.drawable.h;
    public static int headerIcon = R.drawable.headericon;
    /**
     * The ic_ fields keep the underscore form of their resource names and are separate from
     * deleteIcon, removeIcon and radiologyIcon, which read deleteicon, removeicon and
     * radiologyicon.
     */
    public static int ic_delete = R.drawable.ic_delete;
    public static int ic_email = R.drawable.ic_email;
    public static int ic_navigation = R.drawable.ic_navigation;
    public static int ic_radiology = R.drawable.ic_radiology;
    public static int ic_remove = R.drawable.ic_remove;
    public static int icons64 = R.drawable.icons64;
    public static int image_placeholder = R.drawable.image_placeholder;
    public static int imagePlaceholder = R.drawable.imageplaceholder;
    public static int link_icon = R.drawable.link_icon;
    /**
     * placeholder, photoPlaceholder, loadingPlaceholder and videoPlaceholder each read their own
     * resource, so swapping one for another changes which drawable id a caller gets.
     */
    public static int loadingPlaceholder = R.drawable.loadingplaceholder;
    public static int menuIcon = R.drawable.menuicon;
    public static int m = R.drawable.m;
    public static int pdfIcon = R.drawable.pdficon;
    public static int photoPlaceholder = R.drawable.photoplaceholder;
    public static int placeholder = R.drawable.placeholder;
    public static int playButton = R.drawable.playbutton;
    public static int popup_icon = R.drawable.popup_icon;
    public static int p = R.drawable.p;
    public static int print_icon = R.drawable.print_icon;
    public static int profile = R.drawable.profile;
    public static int radiologyIcon = R.drawable.radiologyicon;
    public static int rateIcon = R.drawable.rateicon;
    public static int record32 = R.drawable.record32;
    public static int removeIcon = R.drawable.removeicon;
    public static int row_button_background = R.drawable.row_button_background;
    public static int r = R.drawable.r;
    public static int settingsIcon = R.drawable.settingsicon;
    public static int spotter = R.drawable.spotter;
    public static int subscribeIcon = R.drawable.subscribeicon;
    public static int surgeryIcon = R.drawable.surgeryicon;
    public static int tellFriendIcon = R.drawable.tellfriendicon;
    public static int uncheck = R.drawable.uncheck;
    public static int userGuideIcon = R.drawable.userguideicon;
    public static int userTypeIcon = R.drawable.usertypeicon;
    public static int u = R.drawable.u;
    public static int videoFrameBackground = R.drawable.videoframebackground;
    public static int videoPlaceholder = R.drawable.videoplaceholder;
    public static int wordIcon = R.drawable.wordicon;
    public static int z = R.drawable.z;
}
