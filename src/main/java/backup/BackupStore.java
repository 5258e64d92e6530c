package backup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.billingclient.api.Purchase;

import java.util.List;

import app.data.AppUtils;
import app.data.DatabaseHelper;

/**
 * The plan state and account data kept in the local database. A plan bought through the store is
 * a unit row of item_type '14.' with the plan's SKU in f2; a cloud plan becomes active once its
 * data went to the cloud (f5='1', set by FsDbHandler.markUnitDefault), a local plan at once; a
 * plan the store no longer reported when last asked (f4='0') is not in force, but was bought. The
 * account (email, user id, unit id) is the login row.
 */
public class BackupStore {

    /**
     * Must match the cloud SKUs in CheckPurchase.
     */
    private static final String[] CLOUD_SKUS = {"cloud_storage_for_persons", "cloud_storage_for_doctors"};

    private final DatabaseHelper db;
    private String key;

    public BackupStore(DatabaseHelper db) {
        this.db = db;
    }

    /**
     * Returns "" both when there is no row and when the first column is null; callers can't tell
     * these apart.
     */
    private String first(String sql, String... args) {
        SQLiteDatabase database = db.getReadableDatabase();
        try (Cursor cursor = database.rawQuery(sql, args)) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        }
    }

    private static boolean isCloud(String sku) {
        return sku.equals(CLOUD_SKUS[0]) || sku.equals(CLOUD_SKUS[1]);
    }

    /** The plan was bought on this account, whether or not it is active now. */
    public boolean isPurchased(String sku) {
        // Any stored row counts, whatever its f4 or f5.
        return !first("select item_id from unit where item_type='14.' and f2=?", sku).isEmpty();
    }

    /** The plan is in force: a local plan once bought, a cloud plan once its data is in the cloud; neither once lapsed. */
    public boolean isActive(String sku) {
        // Lapse is checked first, so a plan the store stopped reporting is never in force.
        if (isLapsed(sku)) return false;
        if (!isCloud(sku)) return isPurchased(sku);
        // f5='1' is set by FsDbHandler.markUnitDefault.
        return !first("select item_id from unit where item_type='14.' and f2=? and f5='1'", sku).isEmpty();
    }

    /** A plan bought but not in force: a cloud plan whose data has not gone up yet, or a lapsed plan. */
    public boolean isPending(String sku) {
        // A lapsed plan counts as pending too, so CheckPurchase also checks isLapsed.
        return isPurchased(sku) && !isActive(sku);
    }

    /** The store, when it last answered, no longer reported the bought plan. */
    public boolean isLapsed(String sku) {
        return !first("select item_id from unit where item_type='14.' and f2=? and f4='0'", sku).isEmpty();
    }

    /** The store answered with the plans owned now: a stored plan it reports is in force, others lapse. */
    public void keepOwned(List<Purchase> owned) {
        SQLiteDatabase database = db.getWritableDatabase();
        // Every plan lapses first and owned ones are restored next; this order matters. An empty
        // list lapses all stored plans.
        database.execSQL("update unit set f4='0' where item_type='14.'");
        for (Purchase purchase : owned)
            for (String sku : purchase.getSkus())
                database.execSQL("update unit set f4=null where item_type='14.' and f2=?", new Object[]{sku});
    }

    /** True when either plan was bought before. */
    public boolean hasSubscription(String sku1, String sku2) {
        return isPurchased(sku1) || isPurchased(sku2);
    }

    /** Stores a bought plan once; a cloud plan waits for the upload of the data to become active. */
    public void saveSubscription(String sku) {
        // One row per SKU, so a repeated purchase callback adds nothing.
        if (isPurchased(sku)) return;
        // A highest "4." gives "5."; an empty table gives "1.".
        String newId = first("select ifnull(max(cast(replace(item_id, '.', '') as int)), 0)+1 from unit") + ".";
        db.getWritableDatabase().execSQL(
                "insert into unit (item_id, item_type, f1, f2, f3, f5) values (?, '14.', ?, ?, ?, ?)",
                new Object[]{newId, "~android@" + AppUtils.getTodayDate(), sku, AppUtils.getTodayDate(),
                        isCloud(sku) ? "" : "1"});
    }

    /**
     * [0] a cloud plan was bought (the account works in the cloud), [1] a cloud plan is active,
     * [2] a local plan is active.
     */
    public boolean[] getFlags() {
        // [0] is also true for a lapsed cloud plan, since it checks purchase only.
        return new boolean[]{
                hasSubscription(CLOUD_SKUS[0], CLOUD_SKUS[1]),
                isActive(CLOUD_SKUS[0]) || isActive(CLOUD_SKUS[1]),
                isActive("local_subscription_for_persons") || isActive("unlimited_data_subscription")};
    }

    public int getPatientCount() {
        String count = first("select count(*) from patients");
        return count.isEmpty() ? 0 : Integer.parseInt(count);
    }

    /** email, user id and unit id of the account, "" where not set. */
    public String[] getUserCredentials() {
        // Each value comes from the first login row, read by a separate query.
        return new String[]{first("select email from login"), first("select uid from login"),
                first("select unitid from login")};
    }

    public String getUnitId() {
        return getUserCredentials()[2];
    }

    /** Names the value that the next save stores. */
    public void setKey(String key) {
        this.key = key;
    }

    /** Stores the value under the key set before, in a propereties row of item_type '36.'. */
    public void save(String value) {
        SQLiteDatabase database = db.getWritableDatabase();
        // Deleting first keeps one '36.' row per key.
        database.execSQL("delete from propereties where item_type='36.' and f2=?", new Object[]{key});
        // The id is computed after the delete, so the removed row's number can be reused.
        String newId = first("select ifnull(max(cast(replace(item_id, '.', '') as int)), 0)+1 from propereties") + ".";
        database.execSQL("insert into propereties (item_id, item_type, f1, f2, f3) values (?, '36.', ?, ?, ?)",
                new Object[]{newId, "~android@" + AppUtils.getTodayDate(), key, value});
    }
}
