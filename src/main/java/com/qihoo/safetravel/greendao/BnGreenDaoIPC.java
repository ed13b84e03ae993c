/*
 * Forwards each doIPCAction call, with all four arguments unchanged, to the GreenDaoHelper
 * singleton's ipcAction and returns its string result.
 */
package com.qihoo.safetravel.greendao;

/**
 * The provider process's end of GreenDaoIPC: each call runs there through GreenDaoHelper.ipcAction.
 */
public class BnGreenDaoIPC extends GreenDaoIPC.Stub {

    @Override
    public String doIPCAction(int code, String arg1, String arg2, int arg3) {
        return GreenDaoHelper.getIns().ipcAction(code, arg1, arg2, arg3);
    }
}
