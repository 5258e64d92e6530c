package com.melleza.backupRest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melleza.R;
import com.melleza.h.BillingHelper;
import com.melleza.h.BillingResult;
import com.melleza.h.Inventory;
import com.melleza.h.LocalDbReceiver;
import com.melleza.h.Purchase;
import com.melleza.library.BillingKeys;
import com.melleza.library.PathHelper;
import com.melleza.library.PrefsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class RestoreLocalDb extends Activity {
    // The helper object
    BillingHelper billingHelper;
    LocalDbReceiver localDbReceiver;

    // Does the user have the premium permissions for backup
    boolean hasLocalBackup = false;
    boolean hasCloudBackup = false;

    // Does the user own the unlimited subscription
    private boolean hasUnlimitedSubscription = false;

    // Listener that's called when we finish querying the items and subscriptions we own
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onInventoryLoaded(BillingResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                showMessage("Failed to query inventory: " + result);
                return;
            }

            Log.d("Res", "Query inventory was successful.");

            // The "tg" extra selects the path: "restLocalDb" decrypts a local backup,
            // "restCloudDb" opens GetRootFolder. With no extras nothing happens.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String strVal = extras.getString("tg");

                if (strVal.equals("restLocalDb")) {
                    // See if we have the unlimited subscription so we can enable premium
                    Purchase unlimitedSubscriptionPurchase = inventory.getPurchase("unlimited_data_subscription");
                    hasUnlimitedSubscription = (unlimitedSubscriptionPurchase != null && isPurchased(unlimitedSubscriptionPurchase));

                    // If we have the unlimited subscription we should have the backup and restore as well
                    if (hasUnlimitedSubscription) {
                        hasLocalBackup = true;
                        hasCloudBackup = true;
                    } else {
                        // See if we have local backup item
                        Purchase BackupPurchaseLocal = inventory.getPurchase("bak_data_on_local_device");
                        hasLocalBackup = (BackupPurchaseLocal != null && isPurchased(BackupPurchaseLocal));

                        // See if we have cloud backup item
                        Purchase BackupPurchaseCloud = inventory.getPurchase("bak_data_on_local_device");
                        hasCloudBackup = (BackupPurchaseCloud != null && isPurchased(BackupPurchaseCloud));
                    }

                    if (!hasLocalBackup && !hasCloudBackup) {
                        showMessage(getString(R.string.permNeeded));
                    } else {
                        // Preferences are updated before the restore starts.
                        updateBackupPrefs();
                        //to decrypt and move decrypted backup to database

                        try {
                            decryptBackup();
                        } catch (InvalidKeyException e) {
                            e.printStackTrace();
                        } catch (NoSuchPaddingException e) {
                            e.printStackTrace();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                    }
                }else if(strVal.equals("restCloudDb")){
                    // See if we have the unlimited subscription so we can enable premium
                    Purchase unlimitedSubscriptionPurchase = inventory.getPurchase("unlimited_data_subscription");
                    hasUnlimitedSubscription = (unlimitedSubscriptionPurchase != null && isPurchased(unlimitedSubscriptionPurchase));

                    // If we have the unlimited subscription we should have the backup and restore as well
                    if (hasUnlimitedSubscription) {
                        hasLocalBackup = true;
                        hasCloudBackup = true;
                    } else {
                        // See if we have local backup item
                        Purchase BackupPurchaseLocal = inventory.getPurchase("bak_data_on_local_device");
                        hasLocalBackup = (BackupPurchaseLocal != null && isPurchased(BackupPurchaseLocal));

                        // See if we have cloud backup item
                        Purchase BackupPurchaseCloud = inventory.getPurchase("bak_data_on_local_device");
                        hasCloudBackup = (BackupPurchaseCloud != null && isPurchased(BackupPurchaseCloud));
                    }

                    if (hasLocalBackup && !hasCloudBackup) {
                        showMessage(getString(R.string.permNeeded));
                    } else {
                        // Cloud restore continues in GetRootFolder; this activity finishes so it
                        // is not returned to.
                        updateBackupPrefs();
                        Intent goRestoreCloudDbIntent = new Intent(RestoreLocalDb.this, GetRootFolder.class);
                        startActivity(goRestoreCloudDbIntent);
                        finish();
                    }
                }
            }
        }
    };

    private File findLatestBackupFile() {
        // Set the path
        String path = PathHelper.getBackupPath();

        File folder = new File(path);
        // listFiles returns null when the path is not a readable directory.
        File[] files = folder.listFiles();

        // Return if no files
        if (files == null || files.length == 0) {
            return null;
        }

        // Sort by last modified
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                System.out.println("value of Long: " + Long.valueOf(o1.lastModified()).compareTo(o2.lastModified()));
                // Ascending by modification time, so the newest file is last. For times 100, 300
                // and 200 the order becomes 100, 200, 300, and the loop below checks 300 first.
                return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
            }
        });

        File fileToOpen = null;

        // Get newest file
        for (int m = files.length - 1; m >= 0; m--) {
            if ((files[m].getName()).indexOf("medRrcords_") != -1) {
                fileToOpen = files[m];
                break;
            }
        }
        return fileToOpen;
    }


    private void setupBilling() {
        // Create the helper, passing it our context and the public key to verify signatures with
        String key1 = BillingKeys.keyPart1();
        String key2 = BillingKeys.keyPart2();
        String key3 = BillingKeys.keyPart3;
        String key4 = "qoxYStxQpD/Ocb3z2UsXreQP066skkIDQgY45pSapl/FdZnoZvJ+yCPQLWPgggAarjbHKZ/9h9g5wHQhchRKueCuwIDAQAB";
        // The public key is the four parts joined in this order; reordering them gives a different
        // key.
        String base64EncodedPublicKey = key1 + key2 + key3 + key4;
        billingHelper = new BillingHelper(this, base64EncodedPublicKey);

        // enable debug logging
        billingHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupComplete(BillingResult result) {
                if (!result.isSuccess()) {
                    // There was a problem.
                    showMessage("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (billingHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                try {
                    // The inventory is queried only after setup succeeded. If another async
                    // operation is running, a message is shown and no retry is made.
                    billingHelper.queryInventoryAsync(inventoryListener);
                } catch (BillingHelper.AsyncInProgressException e) {
                    showMessage("Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }


    // Verification to update the Backup and Restore preferences
    private void updateBackupPrefs() {
        // Each storeItem call runs only when its isItemStored check returns false, so repeated
        // restores do not store an item again.
        PrefsStore restorePrefStore = new PrefsStore(RestoreLocalDb.this.getBaseContext());
        BackupPrefs restorePrefs = new BackupPrefs(restorePrefStore);

        boolean restoreItemCloud = restorePrefs.isItemStored("bak_data_on_local_device");
        boolean restoreItemLocal = restorePrefs.isItemStored("bak_data_on_local_device");

        // Store the values in our restore preferences
        if (!restoreItemCloud) {
            restorePrefs.storeItem("bak_data_on_local_device");
        }
        if (!restoreItemLocal) {
            restorePrefs.storeItem("bak_data_on_google_drive");
        }
    }

    /**
     * Decrypts the newest backup into the "cloud_contacts" database, then opens BackupLocal and
     * finishes. Returns without a message when no backup file exists. Only IOException is caught;
     * cipher setup exceptions still run the finally block (temp deleted, "Restore failed." shown)
     * and are then thrown to the caller.
     */
    private void decryptBackup()throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException{
        File fileToOpen;
        FileInputStream fis = null;
        String outPutPath;
        CipherInputStream cipherInputStream = null;
        OutputStream outputStream = null;

        outPutPath = getBaseContext().getDatabasePath("cloud_contacts").getPath();
        // Decrypted bytes go to a ".tmp" file beside the database, so a partial or failed
        // decryption never overwrites the live database.
        File tmpFile = new File(outPutPath + ".tmp");
        boolean restored = false;
        fileToOpen = findLatestBackupFile();

        if(fileToOpen == null){
            System.out.println("Continue-->Stop");
            return;
        }else{
            System.out.println("Continue-->");
        }

        try {
            // create FileInputStream object
            fis = new FileInputStream(fileToOpen);
            outputStream = new FileOutputStream(tmpFile);

            //create SecretKey
            SecretKeySpec secKey = new SecretKeySpec("PLACEHOLDER_KEY!".getBytes(Charset.forName("UTF-8")), "AES");

            //create cipher object with alogrithm AES
            Cipher cipher = Cipher.getInstance("AES");

            //initialize cipher as decrypt mode with secret Key
            cipher.init(Cipher.DECRYPT_MODE, secKey);

            //Create cipherInputStream
            cipherInputStream = new CipherInputStream(fis, cipher);

            int bytesRead = 0;

            byte[] buffer = new byte[8192];
            int x = 0;
            // Copies in chunks of up to 8192 bytes until read reports no more data.
            while ((bytesRead = cipherInputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
                System.out.println("x = "+x);
                x++;
            }
            restored = true;
        } catch (IOException e) {
            System.out.print("Decryption incompleted");
        } finally {
            try {
                // Any close failure lands in the catch below, which also deletes the temp file.
                if (outputStream != null) {
                    outputStream.close();
                }
                if (cipherInputStream != null) {
                    cipherInputStream.close();
                }
                if (fis != null) {
                    fis.close();
                }
                // The restored database replaces the live file only after every stream is closed
                // and the whole copy finished; on any failure the temp file is deleted and the
                // existing database is left as it was.
                if (restored && tmpFile.renameTo(new File(outPutPath))) {
                    System.out.print("Decryption completed");
                    Intent intent = new Intent(RestoreLocalDb.this, BackupLocal.class);
                    intent.putExtra("doIndex", "fromRestore");
                    startActivity(intent);
                    finish();
                } else {
                    tmpFile.delete();
                    showMessage("Restore failed.");
                }
            } catch (IOException e1) {
                tmpFile.delete();
                e1.printStackTrace();
                showMessage("Restore failed.");
            }
        }
    }


    // Show a dialog (MUST be called from UI thread)
    void showDialog(String message) {
        // A dialog is not shown on a finishing activity, since its window may already be going
        // away.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    // Shows the message in a dialog
    void showMessage(final String message) {
        // Concatenating with "" turns a null message into the text "null".
        showDialog("" + message);
    }

    // Every owned item counts as purchased
    boolean isPurchased(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupBilling();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (localDbReceiver != null) {
            this.unregisterReceiver(this.localDbReceiver);
        }

        Log.d("Res", "Destroying helper.");
        // Disposed and set to null so pending billing callbacks return early.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }
}
