/*
 * Wraps the emergency contact list, reusing the QuickContacts entity for each element.
 */
package com.qihoo.safetravel.net.bean;

import com.qihoo.safetravel.greendao.QuickContacts;

import java.util.ArrayList;

public class EmergencyListBean {

    public ArrayList<QuickContacts> emergency;
}
