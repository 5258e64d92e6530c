/*
 * Reads one contact's display name, first mobile number, email, postal address and photo from the
 * Android contacts provider, starting from a contact URI. getPhoneNumber resolves the contact id
 * and stores it in contactId, which getEmail, getPostalAddress and getPhotoFile build their
 * queries from. Call it first, or those three query with a null id. The photo is read as a blob,
 * decoded to a bitmap and saved as a JPEG in the app's photos folder.
 */
package app.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ContentDataReader {
    Context context;

    private static final String TAG = "l";
    private Uri contactUri;

    public ContentDataReader(Context context, Uri data)
    {
        this.context = context;
        this.contactUri = data;
    }
    /**
     * Set only by getPhoneNumber, from the _ID column of contactUri.
     */
    private String contactId;

    /**
     * Saves under a millisecond timestamp name, so two saves within the same millisecond would
     * share a name. JPEG quality is 90. A failed compress, or any exception such as a null bitmap,
     * deletes the partial file and returns null.
     */
    private File saveContactPhoto(Bitmap bitmap){

        String path = StorageUtils.photosDir(context);
        File dir = new File(path);

        // Returns null when the photos directory cannot be ensured or the image cannot be written.
        if(!AppUtils.ensureDirectory(dir, context)) return null;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
        String mFileName = "IMG_" + timeStamp +".jpg";

        File file = new File(dir.getPath() + File.separator +
                mFileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            if (!saved) {
                file.delete();
                return null;
            }
            Log.d(TAG, "Saving Image: works");

        } catch (Exception e) {
            Log.d(TAG, "Saving Image: Failed");
            e.printStackTrace();
            file.delete();
            return null;
        }
        System.out.println("File path:"+file.getAbsolutePath());
        return file;

    }

    /**
     * Queries the contact's photo subdirectory for the PHOTO blob. Returns null when the query
     * fails, there is no row or the blob is null, and otherwise returns whatever decodeStream
     * produces.
     */
    private Bitmap loadContactPhoto(long contactId) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        uri= Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor c = context.getContentResolver().query(uri, new String[]{
                ContactsContract.Contacts.Photo.PHOTO
        }, null, null, null);
        if(c==null) return null;
        try
        {
            if (c.moveToFirst())
            {
                byte[] data = c.getBlob(0);
                if(data == null) return null;
                c.close();
                Bitmap bmp =  BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                return bmp;
            }
        }
        finally
        {
            c.close();
        }
        return null;

    }
    /**
     * Returns null when the URI matches no row.
     */
    public String getDisplayName(){
        Cursor cursor = context.getContentResolver().query(contactUri,
                null, null, null, null);
        String name = null;
        if (cursor.moveToFirst()) {
            int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            name = cursor.getString(nameIndex);

        }

        cursor.close();
        Log.d(TAG, "Contact Name: " + name);
        System.out.println(name);
        return name;
    }

    public String getPhoneNumber()
    {
        Cursor cursor = context.getContentResolver().query(contactUri,
                new String[]{ContactsContract.Contacts._ID}, null, null, null);
        // If no row matches, contactId keeps its earlier value.
        if (cursor.moveToFirst())
        {
            int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            contactId = cursor.getString(idIndex);
        }
        cursor.close();

        // Only numbers of TYPE_MOBILE are matched, and only the first row is used; "" is returned
        // when there is none.
        Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ? AND "+ContactsContract.CommonDataKinds.Phone.TYPE+" = "+ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                new String[]{contactId}, null);
        String number ="";
        if (phones.moveToFirst()) {
            int numberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            number = phones.getString(numberIndex);
        }
        phones.close();
        Log.d(TAG, "Contact Phone Number: " + number);
        System.out.println(number);
        return number;
    }

    /**
     * A null or non-numeric contactId makes parseLong throw, which is caught here and gives null.
     */
    public File getPhotoFile() {
        Bitmap bm;
        try {
            bm =  loadContactPhoto(Long.parseLong(contactId));
        }
        catch (Exception ex){
            return null;
        }
        return  saveContactPhoto(bm);
    }
    /**
     * Takes only the first email row; returns "" when the contact has none.
     */
    public String getEmail() {
        Cursor emails = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, null, null);
        String email = "";
        if (emails.moveToFirst()) {
            int emailIndex = emails.getColumnIndex(
                    ContactsContract.CommonDataKinds.Email.DATA1);
            email = emails.getString(emailIndex);
        }
        emails.close();
        Log.d(TAG, "Contact email: " + email);
        System.out.println(email);
        return email;
    }
    /**
     * Uses the DATA column, which holds the formatted address, from the first postal row; returns
     * "" when there is none.
     */
    public String getPostalAddress() {
        String address = "";
        Cursor addresses = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + contactId, null, null);

        if (addresses.moveToFirst()) {
            int addressIndex = addresses.getColumnIndex(
                    ContactsContract.CommonDataKinds.StructuredPostal.DATA);
            address = addresses.getString(addressIndex);
        }
        addresses.close();
        Log.d(TAG, "Contact email: " + address);
        System.out.println(address);
        return address;
    }
}
