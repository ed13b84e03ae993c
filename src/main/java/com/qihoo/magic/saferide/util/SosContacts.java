/*
 * Holds the emergency contacts read from the default IPC preferences. The constructor parses the
 * one stored entry into a SosContact, while add, remove and the accessors work on the in-memory
 * list only and write nothing back. The list stays null until a contact is parsed or added, and
 * the accessors treat null as empty.
 */
package com.qihoo.magic.saferide.util;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.util.ArrayList;
import java.util.List;

public class SosContacts {

    public static class SosContact {
        public String name;
        public String phone;

        @Override
        public String toString() {
            if (TextUtils.isEmpty(name)) {
                return phone;
            } else {
                return phone + ":" + name;
            }
        }
    }

    private ArrayList<SosContact> mContacts;

    public boolean isEmpty() {
        return mContacts == null || mContacts.isEmpty();
    }

    public int size() {
        return mContacts == null ? 0 : mContacts.size();
    }

    public SosContact get(int idx) {
        // An index past the end gives null instead of throwing.
        return mContacts != null && idx < mContacts.size() ? mContacts.get(idx) : null;
    }

    /**
     * Removes only the first contact whose phone equals the argument.
     */
    public void remove(String phone) {
        for (int i = 0; i < mContacts.size(); i++) {
            SosContact old = mContacts.get(i);
            if (old.phone.equals(phone)) {
                mContacts.remove(i);
                break;
            }
        }
    }

    public void add(SosContact sosContact) {
        if (mContacts == null) {
            mContacts = new ArrayList<>();
        }

        mContacts.add(sosContact);
    }

    public SosContacts(Context context) {
        initContactByPref(context, "connect_phone_num");
    }

    private void initContactByPref(Context context, String pref) {
        // At most one contact comes from preferences, since a single stored string is parsed.
        String phoneNum = Pref.getDefaultSharedPreferences().getString("connect_phone_num", "");

        // stored as "phone:name"; only 11-digit phone numbers are accepted
        if (!TextUtils.isEmpty(phoneNum)) {
            // "12345678901:x" gives phone 12345678901 and name x. "12345678901" alone leaves name
            // null, and "12345:x" is dropped because its phone is not 11 characters.
            String[] array = phoneNum.split(":");
            if (array.length > 0 && !TextUtils.isEmpty(array[0]) && array[0].length() == 11) {
                SosContact sosContact = new SosContact();
                sosContact.phone = array[0];

                if (array.length > 1 && !TextUtils.isEmpty(array[1])) {
                    sosContact.name = array[1];
                }

                if (mContacts == null) {
                    mContacts = new ArrayList<>();
                }
                mContacts.add(sosContact);
            }
        }
    }

    /**
     * Returns a new list, empty when there are no contacts, so callers iterate without null checks
     * and their changes do not touch the contacts.
     */
    public List<String> getPhoneList(){
        ArrayList<String> stringList = new ArrayList<>();
        if(mContacts != null && !mContacts.isEmpty()){
            for (SosContact contact : mContacts){
                stringList.add(contact.phone);
            }
        }
        return stringList;
    }
}
