/*
 * Holds the preference key under which a connector phone number is stored.
 */
package com.qihoo.magic.consts;

public final class SharedPref {

    public static final String PREF_KEY_CONNECTOR_PHONE_NUM = "connect_phone_num";
}
