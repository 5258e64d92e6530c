/*
 * Checks the user's purchases through in-app billing, then acts on the "tg" extra. It either
 * restores the database from the newest local encrypted backup or hands a cloud restore over to
 * GetRootFolder. onCreate starts billing setup, and its listener queries the inventory.
 * inventoryListener works out localBackupAllowed and cloudBackupAllowed from the subscription or
 * from the two single purchases. A local restore decrypts the chosen backup with AES into a
 * temporary file, renames it over the "cloud_contacts" database, and opens BackupLocal.
 */
package com.melleza.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melleza.R;
import com.melleza.billing.BillingHelper;
import com.melleza.billing.BillingReceiver;
import com.melleza.billing.BillingResult;
import com.melleza.billing.Inventory;
import com.melleza.billing.Purchase;
import app.data.AppUtils;
import app.data.DatabaseHelper;
import app.data.StorageUtils;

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

    /**
     * Set to null in onDestroy; both billing listeners return early when it is null.
     */
    BillingHelper billingHelper;
    BillingReceiver purchaseReceiver;

    /**
     * Filled in by inventoryListener. A local restore needs either flag, while a cloud restore
     * needs only cloudBackupAllowed.
     */
    boolean localBackupAllowed = false;
    /**
     * hasUnlimitedSubscription is true when the unlimited subscription counts as owned, and it
     * grants both local and cloud restore.
     */
    boolean cloudBackupAllowed = false;    private boolean hasUnlimitedSubscription = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String base64EncodedPublicKey = AppUtils.getCertificateString()+AppUtils.getPayloadKey()+ AppUtils.encodedSecret + "YOUR_BASE64_PUBLIC_KEY_TAIL";


        // The outcome of setup is delivered to the listener below, which starts the inventory
        // query only after a successful setup.
        billingHelper = new BillingHelper(this, base64EncodedPublicKey);
        billingHelper.setDebugLogging(true);
        BillingHelper.SetupListener mGotInventoryListener = new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {

                // A failed setup ends here with a message, and the inventory is never queried.
                if (!result.isSuccess()) {
                    showMessage("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (billingHelper == null) return;


                try {
					// Only one asynchronous billing operation may run at a time. If another is in
					// progress, no query is made and a message is shown instead.
					billingHelper.queryInventory(inventoryListener);
				} catch (BillingHelper.AsyncInProgressException e) {
					showMessage("Error querying inventory. Another async operation in progress.");
				}


            }
        };
        billingHelper.startSetup(mGotInventoryListener);

    }

    /**
     * Runs when the inventory query returns. It reads the "tg" extra to choose between
     * "restLocalDb" and "restCloudDb"; any other tag, or a missing bundle, does nothing.
     */
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onInventoryLoaded(BillingResult result, Inventory inventory) {

            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                showMessage("Failed to query inventory: " + result);
                return;
            }
            Log.d("Res", "Query inventory was successful.");
            Bundle bundle = getIntent().getExtras();

            if(bundle != null){
                String tag = bundle.getString("tg");
                if(tag.equals("restLocalDb")){
                    /*******************Checking Unlimited Subscription******************/
                    Purchase subscription = inventory.getPurchase("unlimited_data_subscription");
                    // A purchase counts only when it is present in the inventory and
                    // acknowledgePurchase returns true for it.
                    hasUnlimitedSubscription = subscription != null && acknowledgePurchase(subscription);
                    if(hasUnlimitedSubscription){
                        localBackupAllowed = true;
                        cloudBackupAllowed  = true;
                    }
                    else {
                        /**check if the user has acquired this unlimited for local device******/
                        Purchase localPurchase = inventory.getPurchase("bak_data_on_local_device");
                        localBackupAllowed = localPurchase != null && acknowledgePurchase(localPurchase);
                        Purchase cloudPurchase = inventory.getPurchase("bak_data_on_google_drive");
                        cloudBackupAllowed = cloudPurchase != null && acknowledgePurchase(cloudPurchase);
                    }

                    // Either right allows a local restore; for example, a user owning only the
                    // Drive purchase can still restore locally.
                    if (localBackupAllowed || cloudBackupAllowed ) {
						// Permission entries are stored before the decryption starts.
						savePermissionPrefs();

                        try {
							decryptDatabase();
						} catch (InvalidKeyException e) {
							e.printStackTrace();
						} catch (NoSuchPaddingException e) {
							e.printStackTrace();
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
						}
                    }
					else {
                        showMessage( getString(R.string.permNeeded));
                    }
                }
                if(tag.equals("restCloudDb")){

                    /*******************Checking Unlimited Subscription******************/
                    Purchase subscription = inventory.getPurchase("unlimited_data_subscription");
                    hasUnlimitedSubscription = subscription != null && acknowledgePurchase(subscription);
                    if(hasUnlimitedSubscription){
                        localBackupAllowed = true;
                        cloudBackupAllowed  = true;
                    }
                    else {
                        /**check if the user has acquired this unlimited for local device******/
                        Purchase localPurchase = inventory.getPurchase("bak_data_on_local_device");
                        localBackupAllowed = localPurchase != null &&acknowledgePurchase(localPurchase);
                        Purchase cloudPurchase = inventory.getPurchase("bak_data_on_google_drive");
                        cloudBackupAllowed = cloudPurchase != null &&acknowledgePurchase(cloudPurchase);
                    }

                    // A cloud restore needs the cloud right, either from the subscription or from
                    // its own purchase. The download itself happens in GetRootFolder, and this
                    // activity closes.
                    if (cloudBackupAllowed) {

                        savePermissionPrefs();


                        Intent intent = new Intent(RestoreLocalDb.this,GetRootFolder.class);
                        startActivity(intent);
                        finish();
                    }
					else {
                        showMessage( getString(R.string.permNeeded));
                    }
                }

            }


        }
    };

    boolean acknowledgePurchase(Purchase purchase) {
        String token = purchase.getToken();
  return true;
    }
    void showMessage(String message) {
        // Concatenating with an empty string turns a null message into the text "null" instead of
        // passing null on.
        showAlert(""+message);
    }
    void showAlert(String message) {
        // No dialog is shown once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNeutralButton("OK", null);
        builder.create().show();
    }

    private void decryptDatabase() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
    {
        String DATABASE_NAME = "cloud_contacts";
        final String myPath = getBaseContext().getDatabasePath(DATABASE_NAME).getPath();

        // With no matching backup the method returns without a message, and the database is
        // untouched.
        File file = findLatestBackup();
        if(file == null){
            System.out.println("Continue-->Stop");
            return;
        }
        System.out.println("Continue-->");
        FileInputStream is = null;
        OutputStream os = null;
        CipherInputStream cIs = null;
        boolean restored = false;
        try{

            is = new FileInputStream(file);
            // Decrypted bytes go to a ".restore" file next to the database, so the live database
            // is replaced only after the whole backup has been decrypted.
            os = new FileOutputStream(myPath + ".restore");

            String secretKeyString = "REPLACE_WITH_KEY";
            SecretKeySpec aesKey = new SecretKeySpec(secretKeyString.getBytes(Charset.forName("UTF-8")), "AES");
            Cipher cipher = Cipher.getInstance("AES");

            cipher.init(Cipher.DECRYPT_MODE,aesKey);
            cIs = new CipherInputStream(is,cipher);

			byte[] buffer = new byte[8192];
			int n;
			int x = 0;
			while ((n = cIs.read(buffer)) > 0) {
				os.write(buffer, 0, n);
				System.out.println("x = "+x);
				x++;
			}
            // Closing before the rename makes sure every written byte is in the file when it takes
            // the database's place. A failed rename is turned into an IOException so the same
            // cleanup runs.
            os.close();
            if (!new File(myPath + ".restore").renameTo(new File(myPath))) {
                throw new IOException("Rename failed");
            }
            restored = true;
        }catch (IOException e){
            System.out.print("Decryption incompleted");
            // Any IOException while reading, decrypting, writing or renaming deletes the partial
            // temporary file and leaves restored false.
            new File(myPath + ".restore").delete();
        }
        finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (cIs != null) {
                    cIs.close();
                }
                if (is != null) {
                    is.close();
                }
                System.out.print("Decryption completed");
                // BackupLocal is started with doIndex set to "fromRestore" only on success;
                // otherwise a failure message is shown.
                if (restored) {
                    Intent intent = new Intent(this,BackupLocal.class);
                    intent.putExtra("doIndex","fromRestore");
                    startActivity(intent);
                    finish();
                } else {
                    showMessage("Restore failed");
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }


    /**
     * Returns the most recently modified file in StorageUtils.databaseDir whose name contains
     * "medrecords_". It returns null when the folder is empty or no name matches.
     */
    private File findLatestBackup(){
        String targetPath = StorageUtils.databaseDir(this);
        File backupFolder = new File(targetPath);
        File[] files = backupFolder.listFiles();
        File file = null;
        //If there is no file in the backup directory
        if (files.length == 0){
            return null;
        }
        //Sort the files by their last modified time
        Arrays.sort(files, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {

                System.out.println("value of Long: "+Long.valueOf(((File)o1).lastModified()).compareTo(((File)o2).lastModified()));
                return Long.valueOf(((File)o1).lastModified()).compareTo(((File)o2).lastModified());

            }
        });


        // The sort above is ascending by lastModified, so this loop walks from newest to oldest.
        // Example: a (time 100, "medrecords_1"), b (300, "medrecords_2") and c (500, "notes") sort
        // as a, b, c; the loop skips c and returns b.
        for(int i=files.length-1;i>=0;i--){
            if(files[i].getName().indexOf("medrecords_")!=-1){
                file = files[i];
                break;
            }
        }
        return file;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (purchaseReceiver != null) {
            unregisterReceiver(purchaseReceiver);
        }
        Log.d("Res", "Destroying helper.");
        // Disposing the helper and setting it to null lets late billing callbacks see null and
        // return without using it.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }
	/**
	 * Stores both permission keys, "bak_data_on_local_device" and "bak_data_on_google_drive",
	 * adding each one only when the DAO has no entry for it, so repeated calls create no
	 * duplicates. It is called only after at least one right was granted.
	 */
	private void savePermissionPrefs(){
        DatabaseHelper appPrefs = new DatabaseHelper(getBaseContext());
        BackupDao dao = new BackupDao(appPrefs);
        boolean localPerm = dao.hasEntry("bak_data_on_local_device");
        boolean cloudPerm = dao.hasEntry("bak_data_on_google_drive");
        if(!localPerm){
            dao.addEntry("bak_data_on_local_device");
        }
        if(!cloudPerm){
            dao.addEntry("bak_data_on_google_drive");
        }

        
        
    }
}
