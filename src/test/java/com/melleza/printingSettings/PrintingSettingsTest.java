/*
 * Robolectric tests for the printing settings reached from the settings hub. The first tap opens
 * AddPrintingSettings, and the saved margins are read back through PlaceStore.find. A second tap
 * opens EditPrintingSettings, filled with the stored values. The paper size is picked in a hub
 * dialog and read back from SettingsStore. A separate test saves a cloud subscription first and
 * checks that the save is then stopped.
 */
package com.melleza.printingSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.melleza.R;
import com.melleza.activities.CommonActivitiesList;
import com.melleza.activities.SettingsHubTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data.DatabaseHelper;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.settings.SettingsStore;
import backup.BackupStore;
import landerel.PlaceStore;

@RunWith(RobolectricTestRunner.class)
public class PrintingSettingsTest {
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    @Test
    public void settingsAreSavedReadBackAndEditedAndThePaperSizeChosen() {
        CommonActivitiesList hub = SettingsHubTest.hub();
        hub.findViewById(ViewIds.printingSettingsLayoutId).performClick();
        AddPrintingSettings add = SettingsHubTest.next(hub, AddPrintingSettings.class);
        ((EditText) add.findViewById(ViewIds.marginTopInput)).setText("10");
        ((EditText) add.findViewById(ViewIds.marginLeftInput)).setText("5");
        ((EditText) add.findViewById(ViewIds.headerTextInput)).setText("Dr Hill");
        add.findViewById(ViewIds.saveButton).performClick();
        // Each PlaceStore.find returns the stored settings row, here with marginTop "10" and
        // marginLeft "5".
        assertEquals("10", new PlaceStore(db).find().marginTop);
        assertEquals("5", new PlaceStore(db).find().marginLeft);

        // With settings already stored, the same hub entry now starts EditPrintingSettings.
        hub.findViewById(ViewIds.printingSettingsLayoutId).performClick();
        EditPrintingSettings edit = SettingsHubTest.next(hub, EditPrintingSettings.class);
        // In the edit screen, the view header_line_1 shows the top margin and footerText shows the
        // header text, as the asserts show.
        EditText top = edit.findViewById(R.id.header_line_1);
        assertEquals("10", top.getText().toString());
        assertEquals("Dr Hill", ((EditText) edit.findViewById(R.id.footerText)).getText().toString());
        top.setText("20");
        edit.findViewById(R.id.save_button).performClick();
        assertEquals("20", new PlaceStore(db).find().marginTop);

        hub.findViewById(ViewIds.paperSizeLayoutId).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Picking list item 1 and confirming stores 1, which loadSetting then returns.
        dialog.clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, new SettingsStore(db).loadSetting());
    }

    @Test
    public void aCloudPlanBoughtButNotActiveStopsTheSave() {
        new BackupStore(db).saveSubscription("cloud_storage_for_doctors");
        CommonActivitiesList hub = SettingsHubTest.hub();
        hub.findViewById(ViewIds.printingSettingsLayoutId).performClick();
        AddPrintingSettings add = SettingsHubTest.next(hub, AddPrintingSettings.class);
        add.findViewById(ViewIds.saveButton).performClick();
        // The save stops at a dialog with the upgradeRequired message. PlaceStore.find returns
        // null, because no settings row was written.
        assertEquals(add.getString(StringIds2.upgradeRequired), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(new PlaceStore(db).find());
    }
}
