/*
 * Phone and contact helpers that read the numbers of a picked contact, look up a display name for
 * a number, normalise numbers and open the dialer. getContactPhone reads the first row of the
 * contact URI. When DeviceUtils.isMeizu() is true and that row is a user-profile row, the number
 * comes from the row itself. Otherwise numbers come from the Phone data table by contact id.
 * getContactName normalises the number with getMobileNumber before the lookup and shortens long
 * names. call120 and callQuickConnector use the same ACTION_DIAL intent as call, and
 * callQuickConnector dials the emergency contact stored through GreenDaoHelper.
 */
package com.qihoo.magic.saferide.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.qihoo.magic.saferide.R;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.greendao.QuickContacts;
import com.qihoo.magic.utils.DeviceUtils;

import java.util.ArrayList;

public class PhoneUtil {
    private static String TAG = "PhoneUtil";

    /**
     * Never returns null: a failed query, an empty cursor or a contact without numbers gives an
     * empty array. Duplicate numbers are kept in row order.
     */
    public static String[] getContactPhone(Uri contactUri, Context context) {
        boolean success = false;
        ArrayList<String> numberList = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contactUri, null, null, null, null);
        } catch (Exception e) {
        }
        // Only the first row of the contact URI is examined.
        if (cursor != null && cursor.moveToFirst()) {
            String contactId = "";
            String[] columnNames = cursor.getColumnNames();
            for (int i = 0; i < columnNames.length; i++) {
            }

            // Meizu returns the user's own profile with the number in the row itself
            try {
                if (DeviceUtils.isMeizu()) {
                    int index = cursor.getColumnIndex("is_user_profile");
                    // getColumnIndex gives -1 when the column is absent, so a row without it falls
                    // through to the normal contact path.
                    if (index != -1 && cursor.getInt(index) == 1) {
                        success = true;
                        int phoneIndex = cursor.getColumnIndex("phone_number");
                        String number = cursor.getString(phoneIndex);
                        if (number != null) {
                            numberList.add(number);
                        }
                    }
                }
            } catch (Exception e) {
            }

            // The profile path sets success, which skips this lookup; otherwise the contact must
            // report at least one phone number.
            if (!success && cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                Cursor subCursor = null;
                try {
                    // The contact id is bound as a selection argument rather than concatenated
                    // into the query.
                    subCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                } catch (Exception e) {
                }
                if (subCursor != null && subCursor.moveToFirst()) {
                    // Walks every data row of the contact, adding each non-null number.
                    for (; !subCursor.isAfterLast(); subCursor.moveToNext()) {
                        int phoneIndex = subCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        String number = subCursor.getString(phoneIndex);
                        if (number != null) {
                            numberList.add(number);
                        }
                    }
                }

                closeCursor(subCursor);
            }
            closeCursor(cursor);
        }
        String[] phoneNums = new String[numberList.size()];
        return numberList.toArray(phoneNums);
    }


    /**
     * Returns an empty string, never null, when the number does not normalise or no contact
     * matches.
     */
    public static String getContactName(Context context, String mobileNumber) {
        String name = "";
        Cursor localCursor = null;
        try {
            mobileNumber = getMobileNumber(mobileNumber);
            if (TextUtils.isEmpty(mobileNumber)) {
                return name;
            }

            String[] mobileNumberProjection = {
                    BaseColumns._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME};

            try {
                // Tries the PhoneLookup filter URI first; if that query throws, it retries with
                // the legacy Contacts.Phones filter URL and the same projection.
                Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mobileNumber));
                localCursor = context.getContentResolver().query(personUri, mobileNumberProjection, null, null, null);
            } catch (Exception e1) {
                e1.printStackTrace();

                try {
                    Uri personUri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(mobileNumber));
                    localCursor = context.getContentResolver().query(personUri, mobileNumberProjection, null, null, null);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            if (null != localCursor && localCursor.getCount() > 0
                    && localCursor.moveToFirst()) {
                // Index 1 is DISPLAY_NAME in the projection above.
                name = localCursor.getString(1);
                if (!TextUtils.isEmpty(name)) {
                    int nameLen = name.length();
                    boolean isChinese = LocaleUtils.isChinese(name);
                    // Names that LocaleUtils.isChinese accepts are cut above 4 characters, others
                    // above 8, each to its first 3 or 7 characters plus the R.string.cv suffix.
                    // For example, "Alexander" (9 characters) becomes "Alexand" plus the suffix,
                    // while "Jonathan" (8) is kept whole.
                    if ((isChinese && nameLen > 4) || (!isChinese && nameLen > 8)) {
                        int splitLen = isChinese ? 3 : 7;
                        String shortName = name.substring(0, splitLen)
                                + context.getString(R.string.cv);
                        name = shortName;
                    }
                }
            }
            return name;
        } finally {
            // Closes the lookup cursor on every exit, including the early empty return when it is
            // still null.
            closeCursor(localCursor);
        }

    }


    /**
     * Null-safe and swallows errors from close, so callers can pass any cursor.
     */
    public static void closeCursor(Cursor cursor) {
        try {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } catch (Exception e) {
        }
    }


    /**
     * Removes spaces and keeps the three listed 5-digit numbers as they are. Otherwise it takes
     * the last 11 characters and accepts them only as "1" followed by ten digits. For example,
     * "+86 138 0013 8000" becomes "+8613800138000", and its last 11 characters, "13800138000", are
     * returned. Anything else, such as a 10-digit number, gives null.
     */
    public static String getMobileNumber(String dirtyNumber) {
        String tMobileNumber = null;
        if (!TextUtils.isEmpty(dirtyNumber)) {
            String tNewNumber = null;
            tNewNumber = dirtyNumber.replace(" ", "").trim();
            int len = tNewNumber.length();
            if (len == 5 && ("10086".equals(tNewNumber)
                    || "10000".equals(tNewNumber) || "10010"
                    .equals(tNewNumber))) {
                tMobileNumber = tNewNumber;
            } else if (len >= 11) {
                String begin = tNewNumber.substring(len - 11);
                if (begin.matches("1\\d{10}")) {
                    tMobileNumber = begin;
                }
            }
        }
        return tMobileNumber;
    }


    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
     */
    public static void call120(Context context) {
        Intent it = new Intent();
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse("tel:120");
        it.setData(uri);
        it.setAction(Intent.ACTION_DIAL);
        context.startActivity(it);
    }


    public static void call(Context context, String num) {
        Intent it = new Intent();
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The number is appended to the tel: URI as given, without encoding.
        Uri uri = Uri.parse("tel:" + num);
        it.setData(uri);
        it.setAction(Intent.ACTION_DIAL);
        context.startActivity(it);
    }


    /**
     * Returns false without starting anything when there is no emergency contact or its phone is
     * empty.
     */
    public static boolean callQuickConnector(Context context) {
        QuickContacts quickContacts = GreenDaoHelper.getIns().getEmergency();
        if (quickContacts != null && !TextUtils.isEmpty(quickContacts.phone)) {
            PhoneUtil.call(context, quickContacts.phone);
            return true;
        } else {
            return false;
        }
    }
}
