/*
 * Gathers resource ids in public static int fields: six fixed literals, then ids copied from the
 * generated R class when StringIds is first initialized. Despite the class name, the copied values
 * come from both R.string and R.menu, so a field here is not always a string id.
 */
package app.data2;

import com.melleza.R;

public abstract class StringIds
{
    /**
     * Fixed literals rising in steps of one, kept in the source rather than read from R, so they
     * do not follow changes to the generated ids.
     */
    public static int colorA = 2131623937;
    public static int colorB = 2131623938;
    public static int colorC = 2131623939;
    public static int colorD = 2131623940;
    public static int colorE = 2131623941;
    public static int colorF = 2131623942;

    public static int app_full_name = R.string.app_full_name;
    public static int bad_backup = R.string.bad_backup;
    /**
     * bloodGlucoseMenu, patientHistoryMenu, recordMenu, spo2Menu and tabsMenu read R.menu, not
     * R.string, so these ids belong to menu resources and suit menu inflation rather than string
     * lookup.
     */
    public static int bloodGlucoseMenu = R.menu.bloodglucosemenu;
    public static int drugFirstTab = R.string.drugFirstTab;
    public static int drugSecondTab = R.string.drugSecondTab;
    public static int examFirstTab = R.string.examFirstTab;
    public static int examSecondTab = R.string.examSecondTab;
    public static int exportFailed = R.string.exportFailed;
    public static int exportResultTitle = R.string.exportResultTitle;
    public static int exportSuccess = R.string.exportSuccess;
    public static int exportTitle = R.string.exportTitle;
    public static int invFirstTab = R.string.invFirstTab;
    public static int invSecondTab = R.string.invSecondTab;
    public static int loadingTitle = R.string.loadingTitle;
    public static int pathologyFirstTab = R.string.pathologyFirstTab;
    public static int pathologySecondTab = R.string.pathologySecondTab;
    public static int patientHistoryMenu = R.menu.patienthistorymenu;
    public static int pleaseWait = R.string.pleaseWait;
    public static int radiologyFirstTab = R.string.radiologyFirstTab;
    public static int radiologySecondTab = R.string.radiologySecondTab;
    public static int recordMenu = R.menu.recordmenu;
    public static int restore_data = R.string.restore_data;
    public static int send_app_message = R.string.send_app_message;
    public static int spo2Menu = R.menu.spo2menu;
    public static int subscribeMessage = R.string.subscribeMessage;
    /**
     * The t_ and ttt_ fields keep their resource names exactly as they stand, so each maps to the
     * R.string entry of the same name.
     */
    public static int t_30_1 = R.string.t_30_1;
    public static int t_40 = R.string.t_40;
    public static int tabsMenu = R.menu.tabsmenu;
    public static int ttt_10 = R.string.ttt_10;
    public static int ttt_11 = R.string.ttt_11;
    public static int ttt_1410 = R.string.ttt_1410;
    public static int ttt_1733 = R.string.ttt_1733;
    public static int ttt_26 = R.string.ttt_26;
    public static int ttt_303 = R.string.ttt_303;
    public static int ttt_328 = R.string.ttt_328;
    public static int ttt_483 = R.string.ttt_483;
    public static int ttt_525 = R.string.ttt_525;
    public static int ttt_550 = R.string.ttt_550;
    public static int ttt_583 = R.string.ttt_583;
    public static int ttt_840 = R.string.ttt_840;
    public static int user_guide_panel = R.string.user_guide_panel;
    public static int working_please_wait = R.string.working_please_wait;
}
