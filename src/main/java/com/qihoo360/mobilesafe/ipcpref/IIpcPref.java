package com.qihoo360.mobilesafe.ipcpref;

import android.content.SharedPreferences;

/**
 * A SharedPreferences file that every process of the app reads and writes alike.
 */
public interface IIpcPref extends SharedPreferences {
}
