/*
 * Push type keys for safe-travel pushes. Each key is the shared prefix plus a numeric suffix, so
 * an integer type received with a push maps straight to one of these strings. PUSH_TYPE_CONTENT
 * names the Intent extra that carries a push's payload.
 */
package com.qihoo.safetravel.push;

public class PushActionType {

    /**
     * The pushed integer type is appended to this prefix. For example, type 12 gives the same
     * string as PUSH_OTHER_LOGIN.
     */
    public static final String PUSH_TYPE_PRFFIZ = "safe_trip_push_type_";

    public static final String PUSH_TYPE_ADDCONTACT = PUSH_TYPE_PRFFIZ + "1";

    public static final String PUSH_TYPE_CONTACTREPLY = PUSH_TYPE_PRFFIZ + "2";

    public static final String PUSH_TYPE_IM_MSG = PUSH_TYPE_PRFFIZ + "3";

    public static final String PUSH_TYPE_DELETE_CONTACT = PUSH_TYPE_PRFFIZ + "4";

    public static final String PUSH_LOCATION_REMIND = PUSH_TYPE_PRFFIZ + "5";

    public static final String PUSH_LOCATION_REAL_SHARE_START = PUSH_TYPE_PRFFIZ + "6";

    public static final String PUSH_LOCATION_REAL_SHARE_END = PUSH_TYPE_PRFFIZ + "7";

    public static final String PUSH_LOCATION_REAL_SHARE_STATE = PUSH_TYPE_PRFFIZ + "8";

    public static final String PUSH_LOCATION_CHANGED = PUSH_TYPE_PRFFIZ + "9";

    public static final String PUSH_LOCATION_FRESH = PUSH_TYPE_PRFFIZ + "10";

    public static final String PUSH_IM_GROUP_CREATE = PUSH_TYPE_PRFFIZ + "11";

    public static final String PUSH_OTHER_LOGIN = PUSH_TYPE_PRFFIZ + "12";

    public static final String PUSH_TYPE_CONTENT = "safe_trip_push_content";


}
