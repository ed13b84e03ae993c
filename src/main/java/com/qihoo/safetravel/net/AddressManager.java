/*
 * Constant full addresses for the contact-position and refresh calls.
 */
package com.qihoo.safetravel.net;

/**
 * Addresses of the position calls, on the same host as the rest of the app API.
 */
public class AddressManager {
    public static final String getContactLoc = "https://api.example/api/2/getContactLoc";
    public static final String refreshLoc = "https://api.example/api/2/refreshLoc";
}
