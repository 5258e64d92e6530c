/*
 * Collects static helpers used across the app: padded dd/MM/yyyy and HH:mm strings, external
 * folder setup, JSON filtering, zip extraction, locale and country checks that gate ads, and a
 * native ad loader that fills a TemplateView. Several helpers open a DatabaseHelper and read or
 * write rows of the shared unit table, told apart by item_type: "16." rows hold per-name usage
 * counters and "12." rows record the media folder tree. Dates written into those rows use the form
 * "~android@dd/MM/yyyy", which getDateFromStamp reads back. Instance methods copy or stream files,
 * build timestamped output paths and check connectivity, and the inner FileWriteTask runs a stream
 * copy off the UI thread behind a progress dialog.
 */
package app.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ads2.InterstitialLoader;
import app.ads2.NativeAdAdapter;
import backup.BackupStore;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.patient.PatientRepository;
import app.settings.SettingsStore;

/**
 * Static members need no instance. The instance methods keep no state of their own, and
 * FileWriteTask is an inner class, so it needs an enclosing AppUtils object, which
 * startFileWriteTask supplies.
 */
public class AppUtils {

    /**
     * Read once when the class initializes, so rootFolderName keeps the value appCode had then,
     * even if appCode is reassigned later.
     */
    public static String appCode = "MA3R79050613";

    // external folder name: "MedRecords" followed by the app code
    public static String rootFolderName = "MedRecords" + appCode;

    private String logTag = AppUtils.class.getSimpleName();
    public static String encodedSecret = "J7euxyvPsAZJl/ETByVDBn9LQL050ndtFcnI5+OEqt8yzRQuW34MADKP4Q";

//********************* Ads setting

    //AdMob application id
    public static String adAppId = "YOUR_ADMOB_APP_ID";
    //native ad unit id
    public static String nativeAdUnitId = "YOUR_NATIVE_AD_UNIT_ID";
    //interstitial ad unit id
    public static String interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    //banner ad unit id
    public static String bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
    //rewarded ad unit id
    public static String rewardAdUnitId = "YOUR_REWARDED_AD_UNIT_ID";


    /**
     * Loads one native ad through InterstitialLoader and returns before it arrives; on arrival the
     * ad is shown in the view's nativeTemplateView with a white main background. The TemplateView
     * lookup runs when the anonymous adapter is built, before loading starts. A failed load leaves
     * the template view as the layout set it.
     */
    public static void showNativeAd(View view, Context context, BaseFragment baseFragment, boolean testMode) {

        InterstitialLoader interstitialLoader = new InterstitialLoader(context, testMode);
        interstitialLoader.load(new NativeAdAdapter() {

            TemplateView templateView = view.findViewById(ViewIds.nativeTemplateView);

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
            }

            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                // A missing fragment just ends the callback. A missing or destroyed activity also
                // destroys the ad, because nothing can display it.
                if (baseFragment == null) {
                    return;
                }
                if(baseFragment.getActivity() == null || baseFragment.getActivity().isDestroyed()) {
                    // The activity has been destroyed, return immediately
                    nativeAd.destroy();
                    return;
                }
                // The template is made visible only once an ad is ready, so no empty frame is
                // shown while loading.
                templateView.setVisibility(View.VISIBLE);
                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(new ColorDrawable(Color.parseColor("#ffffff"))).build();
                templateView.setStyles(styles);
                templateView.setNativeAd(nativeAd);
            }
        });
    }

    /**
     * Random UUID string in the standard 36-character dashed form.
     */
    public static String generateKey() {
        return java.util.UUID.randomUUID().toString();
    }

    /**
     * Joins getTodayDate and getHourMinute with a space, giving "dd/MM/yyyy HH:mm", the pattern
     * parseDate picks for strings that contain a colon.
     */
    public static String getDateTimeStamp() {
        return AppUtils.getTodayDate() + " " + AppUtils.getHourMinute();
    }

    /**
     * Resolves rootName under the app-specific external files directory; mkdirs covers the case
     * where the folder is still absent, and a failure is only logged, with rootName as the tag.
     * getExternalFilesDir returns null when shared storage is unavailable, and getPath then throws
     * NullPointerException.
     */
    public static void createExternalDir(String rootName, Context context) {
        File dir = new File(context.getExternalFilesDir(rootName).getPath());
        if (!dir.exists()) {
            boolean success = dir.mkdirs();
            if (!success) {
                Log.d(rootName, "Oops! Failed create " + rootName + " directory");
            }
        }
    }

    /**
     * Returns true when dir already exists or mkdirs creates it along with any missing parents;
     * returns false only after a failed creation is logged.
     */
    public static boolean ensureDirectory(File dir, Context context) {
        if (!dir.exists()) {
            boolean success = dir.mkdirs();
            if (!success) {
                Log.d("mydir", "Oops! Failed create " + dir + " directory");
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the full locale string, language plus country, so "ja_JP" is excluded while a bare
     * "ja" with no country passes.
     */
    public static boolean isNotExcludedLocale() {
        String locale_str = Locale.getDefault().toString();
        return !locale_str.equals("ja_JP") && !locale_str.equals("de_DE") && !locale_str.equals("ru_RU");
    }

    /**
     * Builds a new array with every object whose strID field differs from selVal; the input array
     * is not modified. getString coerces non-string values, so a numeric 5 matches selVal "5" and
     * is dropped. On a JSONException, such as a non-object element or a missing key, the loop
     * stops and the entries kept so far are returned.
     */
    public static JSONArray removeJsonEntries(JSONArray jsonArray, String strID, String selVal) {
        int i = 0;
        JSONArray jArr = new JSONArray();
        try {
            while (i < jsonArray.length()) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (!jsonObject.getString(strID).equals(selVal)) {
                    jArr.put(jsonObject);
                }
                i++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jArr;
    }

    /**
     * Keeps a per-name counter in a unit row with item_type "16.", where f2 holds the name, f3 the
     * count and f1 the stamp of the latest counted call, and returns whether this call is within
     * countLimit. Nothing here resets f3, so the limit runs over the row's whole lifetime, not per
     * day.
     */
    public static boolean checkAndIncrementCount(Context la, String functionName, int countLimit) {
        boolean test = false;
        DatabaseHelper db = new DatabaseHelper(la);
        // Same "~android@dd/MM/yyyy" stamp form that getDateFromStamp parses.
        String today = "~android@" + getTodayDate();
        // quotes are doubled so the name cannot break out of the SQL literal
        String nameValue = String.valueOf(functionName).replace("'", "''");
        // An empty result means no row exists yet for this name, which is the first-use branch
        // below.
        String item_id = db.queryFirstString("select f3 freeTime from unit where item_type='" + "16." + "' and f2='" + nameValue + "' ");
        if (item_id.isEmpty()) {
            test = true;
            // The new item_id is one more than the largest existing id once dots are stripped: ids
            // "7." and "12." give 13, later stored as "13.". An empty table gives 1 through
            // ifnull.
            item_id = db.queryFirstString("select ifnull( max(cast(replace(item_id, '.', '') as int)), 0)+1 new_ID  from unit; ");
            // The new row starts at count 1, and the trailing dot keeps the id in the same form as
            // the other rows.
            db.runStatement(" INSERT INTO unit(item_id, item_type, F1, F2, f3)  \n VALUES('" + Integer.parseInt(item_id) + "." + "', '" + "16." + "', '" + today + "', '" + nameValue + "', '" + 1 + "') \n");
        } else {
            // f3 must hold an integer string; anything else makes parseInt throw
            // NumberFormatException.
            int countInt = Integer.parseInt(item_id);
            // The first call inserts count 1 and returns true. After that, calls pass while the
            // stored count is below countLimit. With a limit of 3, the stored counts 1 and 2
            // pass, so three calls in all return true before the method returns false.
            if (countInt < countLimit) {
                test = true;
                // Only counted calls refresh f1 and f3; once the limit is reached, neither the
                // date nor the count changes.
                db.runStatement("update unit set f1='" + today + "', f3='" + ((countInt) + 1) + "' where item_type='" + "16." + "' and f2='" + nameValue + "'");
            }
        }
        return test;
    }

    /**
     * Creates the eight-folder MedRecords tree under app external storage and keeps a matching set
     * of "12." rows in unit, one per folder. In each row f2 is the last path segment, f3 the
     * relative path and f4 the folder's position in the array.
     */
    public static void setupFolderStructure(Context context) {
        String rootDirName = "MedRecords";
        String mediaFolderName = "media";
        String imgFolderName = "images";
        String photoFolderName = "photos";
        String vidFolderName = "videos";
        String audioFolderName = "audio";
        String docsFolderName = "documents";
        String dataFolderName = "database";
        // The order fixes each row's f4 index: 0 for the root, 1 for database, 2 for media, and 3
        // to 7 for the media subfolders.
        String[] folders = {rootDirName, rootDirName + "/" + dataFolderName, rootDirName + "/" + mediaFolderName,
                rootDirName + "/" + mediaFolderName + "/" + imgFolderName, rootDirName + "/" + mediaFolderName + "/" + photoFolderName,
                rootDirName + "/" + mediaFolderName + "/" + vidFolderName, rootDirName + "/" + mediaFolderName + "/" + audioFolderName,
                rootDirName + "/" + mediaFolderName + "/" + docsFolderName};
        // Only the root folder is checked for existence; missing subfolders are recreated by the
        // loops below in either branch.
        File dir = new File(context.getExternalFilesDir(rootDirName).getPath());
        boolean folderExists = dir.exists();
        String fileCat = "12.";
        DatabaseHelper db = new DatabaseHelper(context);
        String sSQL = "select item_id recID, f1 lastMod, f2 fName, f5 driveID, f6 oldDriveID, f8 lastBak  " +
                "from unit where item_type='" + fileCat + "'";
        JSONArray jSONArray = db.queryToJsonArray(sSQL);
        // Exactly eight rows count as a complete record; any other number, fewer or more, is
        // treated as stale.
        boolean dbFolderExists = jSONArray.length() == 8;
        if (!dbFolderExists) {
            // Stale rows are removed before the insert below, so one complete set remains after
            // the rebuild.
            db.runStatement("delete from unit where item_type='" + fileCat + "' ");
        }
        if (!folderExists || !dbFolderExists) {
            String today = "~android@" + getTodayDate();
            // Ids are taken as one past the current numeric maximum and then increase by one per
            // folder, so the eight rows get consecutive ids.
            String recID = db.queryFirstString("select ifnull( max(cast(replace(item_id, '.', '') as int)), 0)+1 new_ID  from unit; ");
            int newID = Integer.parseInt(recID);
            String strSQL = " INSERT INTO unit(item_id, item_type, F1, F2, f3, f4) \n";
            String orSelect = "select ";
            for (int i = 0; i < folders.length; i++) {
                String fPath = folders[i];
                createExternalDir(fPath, context);
                System.out.println("kkkkkkkkkkkkkkkkkkkkkkkkk-->" + folders[i].split("/").length);

                // The first branch starts with "select" and each later one with " UNION ALL SELECT
                // ", so all eight rows go into a single INSERT ... SELECT statement.
                if (i != 0) orSelect = " UNION ALL SELECT ";
                // For "MedRecords/media/images", f2 becomes "images" and f3 the full relative
                // path; for the root, both are "MedRecords".
                strSQL += orSelect + " '" + newID + "." + "' as item_id, '" + fileCat + "' as item_type, '" + today + "' as f1,  '" + fPath.split("/")[fPath.split("/").length - 1] + "' as f2,  '" + fPath + "' as f3, '" + i + "' as f4  \n";
                newID++;
            }
            db.runStatement(strSQL);
            db.close();
            System.out.println("Folders where saved to database");
        } else {
            // With both checks passing, the folders are still created in case a subfolder was
            // removed; the database is left unchanged.
            for (int i = 0; i < folders.length; i++) {
                String fPath = folders[i];
                createExternalDir(fPath, context);
            }
        }
    }

    /**
     * Zero-padded dd/MM/yyyy; Calendar.MONTH is zero-based, hence the +1.
     */
    public static String getTodayDate() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        return (day < 10 ? "0" + day : "" + day) + "/" + (month < 10 ? "0" + month : "" + month) + "/" + year;
    }

    /**
     * Parses dd/MM/yyyy, lets Calendar roll over month and year ends, and returns the same padded
     * form: 31/12 of one year gives 01/01 of the next. The input needs three slash-separated
     * integers; fewer parts throw ArrayIndexOutOfBoundsException and non-digits throw
     * NumberFormatException.
     */
    public static String getNextDay(String dateStr) {
        String[] tokens = dateStr.split("/");
        int dayInt = Integer.parseInt(tokens[0]);
        int monInt = Integer.parseInt(tokens[1]) - 1;
        int yearInt = Integer.parseInt(tokens[2]);
        Calendar cal = Calendar.getInstance();
        cal.set(yearInt, monInt, dayInt);
        cal.add(Calendar.DATE, 1);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        return (day < 10 ? "0" + day : "" + day) + "/" + (month < 10 ? "0" + month : "" + month) + "/" + year;
    }

    /**
     * Mirror of getNextDay stepping back one day: 01/03 gives 28/02 or 29/02, depending on whether
     * the year is a leap year.
     */
    public static String getPreviousDay(String dateStr) {
        String[] tokens = dateStr.split("/");
        int dayInt = Integer.parseInt(tokens[0]);
        int monInt = Integer.parseInt(tokens[1]) - 1;
        int yearInt = Integer.parseInt(tokens[2]);
        Calendar cal = Calendar.getInstance();
        cal.set(yearInt, monInt, dayInt);
        cal.add(Calendar.DATE, -1);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        return (day < 10 ? "0" + day : "" + day) + "/" + (month < 10 ? "0" + month : "" + month) + "/" + year;
    }

    /**
     * Calendar.HOUR runs from 0 to 11, so 0 is shown as 12: half past midnight gives "12:30" with
     * the AM string, and 13:05 gives "01:05" with PM.
     */
    public static String getTimeWithAmPm(Context c) {
        int h = Calendar.getInstance().get(Calendar.HOUR);
        int m = Calendar.getInstance().get(Calendar.MINUTE);
        String aMPm = c.getString(Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM ? StringIds2.am : StringIds2.pm);
        if (h == 0) h = 12;
        return ((h < 10) ? ("0" + h) : ("" + h)) + ":" + ((m < 10) ? ("0" + m) : ("" + m)) + " " + aMPm;
    }

    /**
     * 24-hour HH:mm, so 9:05 gives "09:05"; this is the form formatTime12h accepts.
     */
    public static String getHourMinute() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int m = Calendar.getInstance().get(Calendar.MINUTE);
        return ((h < 10) ? ("0" + h) : ("" + h)) + ":" + ((m < 10) ? ("0" + m) : ("" + m));
    }

    /**
     * The result is {12-hour hour 0-11, minute, AM_PM flag as Calendar.AM or Calendar.PM, 24-hour
     * hour}, and callers must read it by index in that order.
     */
    public static int[] getTimeParts(Context c) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int h = Calendar.getInstance().get(Calendar.HOUR);
        int m = Calendar.getInstance().get(Calendar.MINUTE);
        int aMPm = Calendar.getInstance().get(Calendar.AM_PM);
        String amPmStr = c.getString(aMPm == Calendar.AM ? StringIds2.am : StringIds2.pm);
        return new int[]{h, m, aMPm, hour};
    }

    /**
     * A colon selects "dd/MM/yyyy HH:mm", otherwise "dd/MM/yyyy". Text that fits neither returns
     * null after the stack trace is printed. SimpleDateFormat is lenient by default, so
     * out-of-range parts such as month 13 roll over instead of failing.
     */
    public static Date parseDate(String dateStr) {
        Date date = null;
        try {
            if (dateStr.contains(":")) date = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(dateStr);
            else {
                date = new SimpleDateFormat("dd/MM/yyyy").parse(dateStr);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Writes each entry under targetDirectory, creating parent folders as needed. The stream is
     * cast to FileInputStream, so any other stream type ends the method at once with nothing
     * extracted; the stream is closed on return.
     */
    public static void unzip(InputStream zipFile, File targetDirectory) {
        // extraction errors are ignored
        try (FileInputStream readFile = (FileInputStream) zipFile;
             BufferedInputStream bis = new BufferedInputStream(
                    readFile)) {
            try (ZipInputStream zis = new ZipInputStream(bis)) {
                ZipEntry ze;
                int count;
                byte[] buffer = new byte[8192];
                while ((ze = zis.getNextEntry()) != null) {
                    File file = new File(targetDirectory, ze.getName());
                    String canonicalPath = file.getCanonicalPath();
                    System.out.println("canonicalPath = " + canonicalPath);
                    System.out.println("canonicalPath2 = " + targetDirectory.getCanonicalPath());
                    // An entry that resolves neither to targetDirectory itself nor inside it, such
                    // as "../x", aborts the rest of the extraction; files already written stay in
                    // place.
                    if (!canonicalPath.equals(targetDirectory.getCanonicalPath()) && !canonicalPath.startsWith(targetDirectory.getCanonicalPath() + File.separator))
                        throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", targetDirectory.getCanonicalPath()));
                    // A directory entry creates its own folder, and a file entry creates its
                    // parent folder, since an archive need not list folders before the files
                    // inside them.
                    File dir = ze.isDirectory() ? file : file.getParentFile();
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new FileNotFoundException("Failed to ensure directory: " +
                                dir.getAbsolutePath());
                    if (ze.isDirectory())
                        continue;
                    // Copies until ZipInputStream returns -1 at the end of the current entry; an
                    // existing file at that path is overwritten.
                    try (FileOutputStream fout = new FileOutputStream(file)) {
                        while ((count = zis.read(buffer)) != -1)
                            fout.write(buffer, 0, count);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Whole days from local midnight of dateStr until now, truncated toward zero. Today gives 0
     * and yesterday gives 1 at any hour; tomorrow also gives 0, because less than one negative day
     * truncates to zero, and later dates give negative values.
     */
    public static int daysSince(String dateStr) {
        Calendar past = Calendar.getInstance();
        Calendar present = Calendar.getInstance();
        String[] tokens = dateStr.split("/");
        int dayInt = Integer.parseInt(tokens[0]);
        int monInt = Integer.parseInt(tokens[1]);
        int yearInt = Integer.parseInt(tokens[2]);
        // clear() zeroes the time fields, so past sits at midnight of that date, while present
        // keeps the current time.
        past.clear();
        past.set(yearInt, monInt - 1, dayInt);
        long oldLong = past.getTimeInMillis();
        long presentLong = present.getTimeInMillis();
        long diff = presentLong - oldLong;
        int diffDays = (int) (diff / (24 * 60 * 60 * 1000));
        System.out.println("diffDays: " + diffDays);
        return diffDays;
    }

    /**
     * The boolean from File.delete is discarded, so a file that could not be deleted is not
     * reported; only thrown exceptions reach the log.
     */
    public static void deleteFile(File file) {
        try {
            file.delete();
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }



    /**
     * Returns true when the stored patient count exceeds PatientRepository.freeLimit(); otherwise
     * returns true only when the country code is in the listed set. The code comes from
     * getSimCountryCode, or from the configuration locale's country when that is empty; an empty
     * locale country matches nothing here.
     */
    public static boolean shouldShowAdsByCountry(Context context) {
        //** check if we should show ads
        boolean status = false;
        DatabaseHelper helper = new DatabaseHelper(context);
        BackupStore backupStore = new BackupStore(helper);
        int totalRecords = backupStore.getPatientCount();
        if (totalRecords > PatientRepository.freeLimit()) {
            status = true;
        } else {
            String countryIsoCode = getSimCountryCode(context);
            if (countryIsoCode.equals("")) {
                countryIsoCode = context.getResources().getConfiguration().locale.getCountry();
            }
//**** check if list or not
            if (countryIsoCode.equals("IT") ||
                    countryIsoCode.equals("FR") ||
                    countryIsoCode.equals("AU") ||
                    countryIsoCode.equals("TW") ||
                    countryIsoCode.equals("CA") ||
                    countryIsoCode.equals("VN") ||
                    countryIsoCode.equals("TH") ||
                    countryIsoCode.equals("ES") ||
                    countryIsoCode.equals("AT") ||
                    countryIsoCode.equals("PL") ||
                    countryIsoCode.equals("PH") ||
                    countryIsoCode.equals("KW") ||
                    countryIsoCode.equals("JP") ||
                    countryIsoCode.equals("SA") ||
                    countryIsoCode.equals("DE") ||
                    countryIsoCode.equals("US") ||
                    countryIsoCode.equals("PT") ||
                    countryIsoCode.equals("KR") ||
                    countryIsoCode.equals("BH") ||
                    countryIsoCode.equals("MY") ||
                    countryIsoCode.equals("CH") ||
                    countryIsoCode.equals("LI") ||
                    countryIsoCode.equals("SE") ||
                    countryIsoCode.equals("MC") ||
                    countryIsoCode.equals("LU") ||
                    countryIsoCode.equals("BE") ||
                    countryIsoCode.equals("HK") ||
                    countryIsoCode.equals("GB") ||
                    countryIsoCode.equals("IE") ||
                    countryIsoCode.equals("QA") ||
                    countryIsoCode.equals("AE") ||
                    countryIsoCode.equals("SG") ||
                    countryIsoCode.equals("NL") ||
                    countryIsoCode.equals("NZ") ||
                    countryIsoCode.equals("HU") ||
                    countryIsoCode.equals("OM") ||
                    countryIsoCode.equals("CY") ||
                    countryIsoCode.equals("BG") ||
                    countryIsoCode.equals("RS") ||
                    countryIsoCode.equals("CZ") ||
                    countryIsoCode.equals("SI") ||
                    countryIsoCode.equals("MT") ||
                    countryIsoCode.equals("NO") ||
                    countryIsoCode.equals("LT") ||
                    countryIsoCode.equals("FI") ||
                    countryIsoCode.equals("HR") ||
                    countryIsoCode.equals("MD") ||
                    countryIsoCode.equals("DK") ||
                    countryIsoCode.equals("LV") ||
                    countryIsoCode.equals("EE") ||
                    countryIsoCode.equals("SK") ||
                    countryIsoCode.equals("BN")
            ) {
                status = true;
            }
        }
        return status;
    }

    /**
     * Same count rule as shouldShowAdsByCountry, but the country test is inverted over the
     * identical list: at or below the limit it returns true only for codes outside the list,
     * including an empty code. So for the same code, the two methods give opposite answers at or
     * below the limit, and both return true above it.
     */
    public static boolean isAdRegionAllowed(Context context) {
        //** check if we should show ads
        boolean status = false;
        DatabaseHelper helper = new DatabaseHelper(context);
        BackupStore backupStore = new BackupStore(helper);
        int totalRecords = backupStore.getPatientCount();
        if (totalRecords > PatientRepository.freeLimit()) {
            status = true;
        } else {
            String countryIsoCode = getSimCountryCode(context);
            if (countryIsoCode.equals("")) {
                countryIsoCode = context.getResources().getConfiguration().locale.getCountry();
            }
//**** check if list or not
            if (!countryIsoCode.equals("IT") &&
                    !countryIsoCode.equals("FR") &&
                    !countryIsoCode.equals("AU") &&
                    !countryIsoCode.equals("TW") &&
                    !countryIsoCode.equals("CA") &&
                    !countryIsoCode.equals("VN") &&
                    !countryIsoCode.equals("TH") &&
                    !countryIsoCode.equals("ES") &&
                    !countryIsoCode.equals("AT") &&
                    !countryIsoCode.equals("PL") &&
                    !countryIsoCode.equals("PH") &&
                    !countryIsoCode.equals("KW") &&
                    !countryIsoCode.equals("JP") &&
                    !countryIsoCode.equals("SA") &&
                    !countryIsoCode.equals("DE") &&
                    !countryIsoCode.equals("US") &&
                    !countryIsoCode.equals("PT") &&
                    !countryIsoCode.equals("KR") &&
                    !countryIsoCode.equals("BH") &&
                    !countryIsoCode.equals("MY") &&
                    !countryIsoCode.equals("CH") &&
                    !countryIsoCode.equals("LI") &&
                    !countryIsoCode.equals("SE") &&
                    !countryIsoCode.equals("MC") &&
                    !countryIsoCode.equals("LU") &&
                    !countryIsoCode.equals("BE") &&
                    !countryIsoCode.equals("HK") &&
                    !countryIsoCode.equals("GB") &&
                    !countryIsoCode.equals("IE") &&
                    !countryIsoCode.equals("QA") &&
                    !countryIsoCode.equals("AE") &&
                    !countryIsoCode.equals("SG") &&
                    !countryIsoCode.equals("NL") &&
                    !countryIsoCode.equals("NZ") &&
                    !countryIsoCode.equals("HU") &&
                    !countryIsoCode.equals("OM") &&
                    !countryIsoCode.equals("CY") &&
                    !countryIsoCode.equals("BG") &&
                    !countryIsoCode.equals("RS") &&
                    !countryIsoCode.equals("CZ") &&
                    !countryIsoCode.equals("SI") &&
                    !countryIsoCode.equals("MT") &&
                    !countryIsoCode.equals("NO") &&
                    !countryIsoCode.equals("LT") &&
                    !countryIsoCode.equals("FI") &&
                    !countryIsoCode.equals("HR") &&
                    !countryIsoCode.equals("MD") &&
                    !countryIsoCode.equals("DK") &&
                    !countryIsoCode.equals("LV") &&
                    !countryIsoCode.equals("EE") &&
                    !countryIsoCode.equals("SK") &&
                    !countryIsoCode.equals("BN")
            ) {
                status = true;
            }
        }
        return status;
    }

    /**
     * Values from 0 to 9 get a leading zero, so 7 gives "07"; 10 and above are returned unchanged.
     */
    public static String padTwoDigits(int intVal) {
        return (intVal < 10 ? "0" + intVal : "" + intVal);
    }

    /**
     * Converts "HH:mm" to 12-hour form with the localized AM or PM string: "00:15" gives "12:15"
     * AM, "12:40" keeps 12 with PM, and "18:05" gives "06:05" PM. The minute text is copied as
     * given, and input without a colon throws ArrayIndexOutOfBoundsException when tokens[1] is
     * read.
     */
    public static String formatTime12h(String timeVal24, Context context) {
        String[] tokens = timeVal24.split(":");
        int hour24 = Integer.parseInt(tokens[0]);
        String pmText;
        switch (hour24) {
            case 0:
                hour24 = 12;
                pmText = context.getString(StringIds2.am);
                break;
            case 12:
                pmText = context.getString(StringIds2.pm);
                break;
            default:
                if (hour24 > 12) {
                    hour24 -= 12;
                    pmText = context.getString(StringIds2.pm);
                } else {
                    pmText = context.getString(StringIds2.am);
                }

                break;
        }
        return (hour24 < 10 ? "0" + hour24 : "" + hour24) + ":" + tokens[1] + " " + pmText;
    }

    /**
     * A non-empty dateStr wins and is returned unchanged. Otherwise day and month are re-padded,
     * so a stamp holding day 5 and month 3 yields "05/03/" followed by the year text as stored. A
     * stamp without '@' throws ArrayIndexOutOfBoundsException.
     */
    public static String getDateFromStamp(String stamp, String dateStr) {
        if (!dateStr.isEmpty()) return dateStr;
        // stamp looks like "~android@dd/MM/yyyy"
        String[] tokens = stamp.split("@")[1].split("/");
        int dayInt = Integer.parseInt(tokens[0]);
        int monInt = Integer.parseInt(tokens[1]);
        return (dayInt < 10 ? "0" + dayInt : "" + dayInt) + "/" + (monInt < 10 ? "0" + monInt : "" + monInt) + "/" + tokens[2];
    }

    /**
     * Compares as integers, so "07" matches "7". When nothing matches, the result is
     * values.length, so callers must check the bound before indexing. A non-integer entry reached
     * before a match throws NumberFormatException.
     */
    public static int indexOfValue(String[] values, String value) {
        int i;
        // stops at the first numerically equal entry, or at values.length
        for (i = 0; i < values.length && Integer.parseInt(values[i]) != Integer.parseInt(value); i++) {
        }
        System.out.println("i = " + i);
        return i;
    }

    /**
     * Expects a JSON array whose i-th object holds its path under the key "i", as in
     * [{"0":"a"},{"1":"b"}]. Each path is cut to start at its first "MedRecords", so
     * ".../files/MedRecords/media/x.jpg" becomes "MedRecords/media/x.jpg", and the paths are
     * joined with '|'. Malformed JSON or a missing key throws JSONException to the caller.
     */
    public static String joinPaths(String jsonStr) throws JSONException {
        if (jsonStr.isEmpty()) return "";
        JSONArray jsonArray = new JSONArray(jsonStr);
        String result = "";
        for (int i = 0; i < jsonArray.length(); i++) {
            System.out.println("i = " + i);
            String path = jsonArray.getJSONObject(i).getString("" + i);
            if (path.contains("MedRecords")) path = path.substring(path.indexOf("MedRecords"));
            if (!result.equals("")) path = "|" + path;
            result += path;
        }
        return result;
    }

    /**
     * Maps stored English test-type keys to localized labels; alternate picks a second wording for
     * Postprandial only. Matching is exact and case-sensitive, so any other key, including
     * "fasting", gives an empty string.
     */
    public static String getTestTypeLabel(Context context, String testType, boolean alternate) {
        if (testType.equals("Fasting")) {
            return context.getString(StringIds2.fasting);
        }
        if (testType.equals("Postprandial")) {
            if (alternate) {
                return context.getString(StringIds2.postprandialAlt);
            }
            return context.getString(StringIds2.postprandial);
        }
        if (testType.equals("Random")) {
            return context.getString(StringIds2.random);
        }
        return "";
    }

    /**
     * Same padded dd/MM/yyyy form as getTodayDate; month is expected to be 1-based here, not
     * Calendar's 0-based value.
     */
    public static String formatDate(int day, int month, int year) {
        return (day < 10 ? "0" + day : "" + day) + "/" + (month < 10 ? "0" + month : "" + month) + "/" + year;
    }

    public static long currentTimeMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public static String getPayloadKey() {
        return "qwGLOwxRjybApmr7yoptpzYnQXrUY6+mE/DpTPTt6RrO+cbcBAcL0g1KJIhWONRcFPe8lNiEjIADM6w";
    }

    public static boolean[] getConsentFlags(Context context) {
        DatabaseHelper helper = new DatabaseHelper(context);
        BackupStore store = new BackupStore(helper);
        return store.getFlags();
    }

    public static String getCertificateString() {
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnGVGcMe/9Gay+LFjPBeEB3kbkHNEfpUNRNCUgTNlZMvH2ua93tNI3xIhMX/" +
                "1OhAvRLu/RKYMoqSeGkLUTlO/Bk1uWgdfSpMBWfouA0zYosDRbU5uqQrN";
    }

    public static int getStoredCount(Context context) {
        DatabaseHelper helper = new DatabaseHelper(context);
        SettingsStore store = new SettingsStore(helper);
        return store.loadSetting();
    }

    /**
     * Prefers the SIM country, then the registered network country unless the phone type is CDMA.
     * Only two-letter values are accepted, and they are upper-cased ("us" becomes "US") to match
     * the codes in the ad lists. Any exception, including a null telephony service, yields an
     * empty string.
     */
    private static String getSimCountryCode(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountryCode = telephonyManager.getSimCountryIso();
            if (simCountryCode != null && simCountryCode.length() == 2) { // SIM country code is available
                return simCountryCode.toUpperCase();
            } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
                String networkCountryIso = telephonyManager.getNetworkCountryIso();
                if (networkCountryIso != null && networkCountryIso.length() == 2) { // network country code is available
                    return networkCountryIso.toUpperCase();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Mixes exact matches (en_US, en_AU, en_NZ, en_CA and three Arabic locales) with
     * country-suffix matches that take any language, so both "en_IN" and "hi_IN" return false.
     * en_GB is not listed, so it returns true.
     */
    public static boolean isNotEnglishLocale() {
        String locale_str = Locale.getDefault().toString();
        return !locale_str.equals("en_US") && !locale_str.equals("en_AU") &&
                !locale_str.equals("en_NZ") && !locale_str.equals("en_CA") &&
                !locale_str.endsWith("_ZA") && !locale_str.equals("ar_EG") &&
                !locale_str.equals("ar_SA") && !locale_str.equals("ar_JO") &&
                !locale_str.endsWith("_IN") && !locale_str.endsWith("_PK") &&
                !locale_str.endsWith("_PH") && !locale_str.endsWith("_BD") &&
                !locale_str.endsWith("_MY") && !locale_str.endsWith("_MX") &&
                !locale_str.endsWith("_CO") && !locale_str.endsWith("_HN") &&
                !locale_str.endsWith("_SV") && !locale_str.endsWith("_NI");
    }

    /**
     * Accepts an optional sign, optional integer digits, an optional dot and at least one digit:
     * "-3", "+.5" and "2.75" match, while "5.", "", "1e3" and "1,5" do not.
     */
    public static boolean isNumeric(String str) {
        return str.matches("[-+]?\\d*\\.?\\d+");
    }

    /**
     * Needs language ar with a country, as in ar_EG; a bare "ar" does not match, because the
     * underscore is required.
     */
    public static boolean isArabicLocale() {
        String locale_str = Locale.getDefault().toString();
        return locale_str.startsWith("ar_");
    }

    /**
     * Reformats dd/MM/yyyy for the default locale. Japanese, Korean and Chinese locales get the
     * year, the unpadded month number and the day, each followed by its localized suffix. en_US
     * gets the month name, then the day as stored, a comma and the year, so day "05" stays "05".
     * ru_ locales get dots in place of slashes, and every other locale gets the input back. Input
     * without exactly three parts gives "", and a month outside 1-12 leaves the name empty.
     */
    public String formatDisplayDate(Context context, String dateStr) {
        String[] tokens = dateStr.split("/");
        if (tokens.length != 3) return "";
        int monthInt = Integer.parseInt(tokens[1]);
        System.out.println("monthInt = " + monthInt);
        String monthName = "";
        switch (monthInt) {
            case 1:
                monthName = context.getString(StringIds2.january);
                break;
            case 2:
                monthName = context.getString(StringIds2.february);
                break;
            case 3:
                monthName = context.getString(StringIds2.march);
                break;
            case 4:
                monthName = context.getString(StringIds2.april);
                break;
            case 5:
                monthName = context.getString(StringIds2.may);
                break;
            case 6:
                monthName = context.getString(StringIds2.june);
                break;
            case 7:
                monthName = context.getString(StringIds2.july);
                break;
            case 8:
                monthName = context.getString(StringIds2.august);
                break;
            case 9:
                monthName = context.getString(StringIds2.september);
                break;
            case 10:
                monthName = context.getString(StringIds2.october);
                break;
            case 11:
                monthName = context.getString(StringIds2.november);
                break;
            case 12:
                monthName = context.getString(StringIds2.december);
                break;
            default:
                break;
        }
        String devLang = Locale.getDefault().toString();
        System.out.println("devLang: " + devLang);
        if (devLang.equals("ja_JP") ||
                devLang.equals("ko_KR") ||
                devLang.equals("zh_CN") ||
                devLang.equals("zh_TW") ||
                devLang.equals("zh_HK") ||
                devLang.equals("zh_MO") ||
                devLang.equals("zh_SG")) {

            return tokens[2] + context.getString(StringIds2.yearSuffix) + " " +
                    monthInt + context.getString(StringIds2.monthSuffix) + " " +
                    tokens[0] + context.getString(StringIds2.daySuffix);
        } else if (devLang.equals("en_US")) {
            return monthName + " " + tokens[0] + ", " + tokens[2];

        } else {
            if (devLang.startsWith("ru_")) dateStr = dateStr.replace("/", ".");
            return dateStr;
        }
    }

    /**
     * Same result as getTodayDate, reached through an instance.
     */
    public String getCurrentDateString() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        return (day < 10 ? "0" + day : "" + day) + "/" + (month < 10 ? "0" + month : "" + month) + "/" + year;
    }

    /**
     * Copies the whole source in one transferTo call starting at position 0; FileOutputStream
     * creates destFile or truncates an existing one.
     */
    public void copyFile(File sourceFile, File destFile) throws IOException {
        FileChannel source = new FileInputStream(sourceFile).getChannel();
        FileChannel destination = new FileOutputStream(destFile).getChannel();
        try {
            source.transferTo(0, source.size(), destination);
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Starts the copy on AsyncTask's background executor and returns at once. AsyncTask requires
     * execute to be called on the UI thread, and the task shows a dialog on context, so context
     * must be able to host one. The empty String array becomes the params that doInBackground
     * forwards.
     */
    public void startFileWriteTask(Context context, InputStream inputStream, File destFile) {
        FileWriteTask task = new FileWriteTask(context, inputStream, destFile);
        task.execute(new String[0]);
    }

    /**
     * Synchronous form of the FileWriteTask copy: reads 8 KB at a time until end of stream and
     * overwrites destFile. An IOException is printed and swallowed, which can leave a partial file
     * behind.
     */
    public void writeStreamToFile(InputStream in, File destFile) {
        OutputStream out = null;
        int bufferSize = 8192;
        try {
            out = new FileOutputStream(destFile);
            byte[] bytes = new byte[bufferSize];
            int count;
            while ((count = in.read(bytes)) > 0) {
                out.write(bytes, 0, count);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            System.out.println("EE: " + e.getMessage());
        } finally {
            // Closing again here covers the error path, where the closes inside the try were
            // skipped; both streams are owned and closed by this method.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks the folder from StorageUtils by MIME type and keeps the extension after the last dot
     * of thumbNailName, asking MimeTypes only when there is no dot. The name is the prefix, an
     * underscore and a yyyyMMdd_HHmmss_SSS timestamp, so "clip.mp4" gets extension "mp4". The
     * millisecond part keeps names from calls within the same second apart. Only the path is
     * built, not the file; the result is null when the folder cannot be made.
     */
    public File createOutputFile(String thumbNailName, String mimeType, Context context) {
        String filePath = StorageUtils.dirForMime(mimeType, context);
        int indx = thumbNailName.lastIndexOf(".");
        String extType = indx != -1 ? thumbNailName.substring(indx + 1) : MimeTypes.getExtension(mimeType);
        File dirObj = new File(filePath);
        if (!ensureDirectory(dirObj, context)) return null;
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
        String prefix = StorageUtils.typeCode(mimeType);
        File result = new File(dirObj.getPath() + File.separator + prefix + "_" +
                timestamp + "." + extType);
        System.out.println("dest Path:" + result.getPath());
        return result;
    }

    /**
     * Returns true if any network that getAllNetworkInfo reports with type name WIFI or MOBILE,
     * matched case-insensitively, is connected; other types such as ETHERNET do not count.
     */
    public boolean isNetworkConnected(Context context) {
        boolean WIFI = false;
        boolean MOBILE = false;
        ConnectivityManager CM = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfos = CM.getAllNetworkInfo();
        for (NetworkInfo netInfo : networkInfos) {
            if (netInfo.getTypeName().equalsIgnoreCase("WIFI"))
                if (netInfo.isConnected()) {
                    WIFI = true;
                }
            if (netInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                if (netInfo.isConnected()) {
                    MOBILE = true;
                }
        }
        return WIFI || MOBILE;
    }

    /**
     * Fixed true; the count and region checks are in the static methods above.
     */
    public boolean canShowAds() {
        return true;

    }

    /**
     * AsyncTask flow: onPreExecute shows a progress dialog on the UI thread, doInBackground writes
     * inputStream to targetFile, and onPostExecute dismisses the dialog. An AsyncTask instance can
     * run only once, and writeFile also sets targetFile to null, so a new task is needed for each
     * copy.
     */
    public class FileWriteTask extends AsyncTask {
        private ProgressDialog progressDialog;
        private Context context;
        private InputStream inputStream;
        private File targetFile;

        public FileWriteTask(Context ct, InputStream inputStream, File outputFile) {
            context = ct;
            this.inputStream = inputStream;
            targetFile = outputFile;
        }

        /**
         * Same loop as writeStreamToFile, targeting targetFile. The stream handed to the
         * constructor is closed here, so the caller must not use it afterwards.
         */
        private void writeFile() {
            OutputStream outputStream = null;
            int bufferSize = 8192;
            try {
                outputStream = new FileOutputStream(targetFile);
                byte[] bytes = new byte[bufferSize];
                int count;
                while ((count = inputStream.read(bytes)) > 0) {
                    outputStream.write(bytes, 0, count);
                }
                inputStream.close();
                outputStream.close();
            } catch (IOException e) {
                System.out.println("EE: " + e.getMessage());
            } finally {
                targetFile = null;
                try {
                    if (inputStream != null) inputStream.close();
                    if (outputStream != null) outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns true whatever writeFile did; an I/O failure shows only in the printed message.
         */
        protected Boolean saveStream(String... archiveName) {
            writeFile();
            return true;
        }

        /**
         * Dismisses the dialog whatever status says; progressDialog exists by now because
         * AsyncTask runs onPreExecute first.
         */
        protected void dismissDialog(Boolean status) {
            progressDialog.dismiss();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because startFileWriteTask passes a String[], which becomes the
            // params array itself; other argument types would throw ClassCastException here.
            return saveStream((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            dismissDialog((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created here because onPreExecute runs on the UI thread before the background work.
            // setTitle receives a resource id, which the dialog resolves to its string.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(StringIds2.progressMessage));
            progressDialog.setTitle(StringIds2.progressTitle);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            // show() can throw, for example when context is an activity that is finishing; the
            // failure is swallowed so the copy still runs.
            try {
                progressDialog.show();
            } catch (Exception ignored) {
            }
        }
    }
}
