package com.qihoo360.mobilesafe.ipcpref;

public interface IIpcPrefManager {

	IIpcPref getSharedPreferences(String name);

	IIpcPref getDefaultSharedPreferences();
}
