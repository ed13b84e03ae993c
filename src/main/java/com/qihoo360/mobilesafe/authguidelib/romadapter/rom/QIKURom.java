/*
 * Adapts the auth-guide flow to a ROM whose version string is exactly "V2.0", answering status
 * queries and opening permission screens for numeric auth codes. isAdapted reads the ROM name and
 * version and sets the static report hit code. AuthQueryUtil.init later matches that code against
 * server-supplied defaults, so isAdapted should run before init. init fills the nested
 * AuthQueryUtil tables and seeds stored statuses; startAuthGuide, isActivityJumpSupported and the
 * default-status getters then read those tables, which stay null until init runs. A guide request
 * launches either an activity in the security package or the mobilesafe entry activity, then
 * notifies SdkEnv.uiProxy with a tip key.
 */
package com.qihoo360.mobilesafe.authguidelib.romadapter.rom;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Pair;

import com.qihoo360.mobilesafe.authguidelib.entity.DefaultStatusEntity;
import com.qihoo360.mobilesafe.authguidelib.env.SdkEnv;
import com.qihoo360.mobilesafe.authguidelib.pref.AuthGuidePref;
import com.qihoo360.mobilesafe.authguidelib.pref.AuthGuidePrefWrapper;
import com.qihoo360.mobilesafe.authguidelib.romadapter.utils.PermissionUtils;
import com.qihoo360.mobilesafe.authguidelib.romadapter.utils.RomUtils;
import com.qihoo360.mobilesafe.authguidelib.utils.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QIKURom extends Rom {
    // 悬浮窗权限打开的操作Code
    private static final int FLOAT_WINDOW_OP_CODE = 24;

    /**********打开360OS代码 Begin**************************************************************/
    private static final String SECURITY_PACKAGE_NAME = "com.qiku.android.security";
    /**
     * Appended to the mobilesafe package name to form the entry activity's full class name, used
     * both to launch it and to probe it with resolveActivity.
     */
    private static final String APP_ENTER_ACTIVITY_CALSS_NAME = ".ui.index.AppEnterActivity";
    /**
     * Fully qualified activity in SECURITY_PACKAGE_NAME, opened for auth code 12 and probed for
     * that code by isActivityJumpSupported.
     */
    private static final String MEMORY_CLEAN_SETTING_ACTIVITY_NAME = "com.qiku.android.security.ui.activity.memclean.MemoryCleanSettingActivity";
    /** 打开360OS的Intent 参数Key */
    public static final String EXTRA_TARGET = "itextra_key_from";
    /** 打开360OS的Intent 参数Value，打开360OS权限页的code */
    private static final int LAUNCH_FROM_360_OS_PERMISSION_APPDETAIL = 508;

    /** 打开360OS的Intent 参数Key 指定通过360OS启动指定插件*/
    public static final String EXTRA_TARGET_PLUGIN_INTENT = "itextra_key_target_plugin_intent";
    /** 打开360OS的Intent 参数Key 指定通过360OS启动指定插件 指定插件的包名*/
    public static final String EXTRA_KEY_APP_PKGNAME = "extra_key_app_pkgname";

    /**********打开360OS代码 End**************************************************************/

    private boolean isAdapted = true;
    /**
     * Set only by isAdapted, so getName and getVersion return null if isAdapted was never called
     * or returned early outside SDK mode.
     */
    private String romName;
    private String romVersion;
    /**
     * Static, so all instances share it; AuthQueryUtil.init reads it to pick server defaults. It
     * is 0 until isAdapted matches "V2.0" and then becomes 1001.
     */
    private static int reportHitcode = 0;

    @Override
    public void init(List<DefaultStatusEntity> list) {
        // Builds both tables first, because the loop below reads authCodePermItemMap.
        AuthQueryUtil.init(list);
        for (Map.Entry<Integer, Integer> entry : AuthQueryUtil.authCodePermItemMap.entrySet()) {
            int key = entry.getKey();
            // Codes mapped to -1 are always stored as status 6, which isActivityJumpSupported
            // later rejects. A mapped code moves to 3 only while its stored status is 0, so
            // statuses already saved by queries survive a repeated init.
            if (entry.getValue() == -1) {
                AuthGuidePref.setAuthStatus(key, 6);
            } else {
                if (AuthGuidePref.getAuthStatus(key) == 0) {
                    AuthGuidePref.setAuthStatus(key, 3);
                }
            }
        }
    }

    @Override
    public boolean isAdapted() {
        // Outside SDK mode the adapter is rejected before the ROM is probed, and reportHitcode
        // keeps its earlier value.
        if (!SdkEnv.isWorkingAsSdk) {
            isAdapted = false;
            return isAdapted;
        }

        Pair pair = RomUtils.getRomNameVersionPair();

        romName = (String) pair.first;
        romVersion = (String) pair.second;

        if (SdkEnv.DEBUG) {
            LogUtils.logDebug(SdkEnv.TAG, "rom version:" + romVersion);
        }

        try {
            // Only the exact string "V2.0" matches; "v2.0" or "V2.0.1" leave isAdapted false. The
            // isEmpty check keeps a null version from reaching equals.
            if (!TextUtils.isEmpty(romVersion) && romVersion.equals("V2.0")) {
                reportHitcode = 1001;
            } else {
                isAdapted = false;
            }

        } catch (Exception e) {
            // Any failure while matching counts as not adapted.
            LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
            isAdapted = false;
        }

        return isAdapted;
    }

    @Override
    public boolean startAuthGuide(int authCode)
    {
        boolean result = false;

        LogUtils.logDebug(SdkEnv.TAG, "EMUIRom.startAuthGuide()");
        try
        {
            // Codes 11, 5 and 28, and mapped codes reaching default, take the app-detail path with
            // different tip keys. Code 12 opens the security package's activity, while 24 and 27
            // take their result from the base class. result becomes true only after the launch
            // returns without throwing, so a launch exception leaves false.
            switch (authCode)
            {
                case 11:
                    openAppDetailActivity(authCode, "authguide_float_tip_qiku_autostart");
                    result = true;
                    break;
                case 12:
                    openBackgroundActivity(authCode);
                    result = true;
                    break;
                case 5:
                    openAppDetailActivity(authCode, "authguide_float_tip_qiku_float_windows");
                    result = true;
                    break;
                case 24:
                    result=(boolean)super.startGuideSpecialAuth(authCode,"authguide_float_tip_qiku_usage");
                    break;
                case 27:
                    result=super.startGuideSpecialAuth(authCode,"authguide_float_tip_qiku_notification");
                    break;
                case 28:
                    openAppDetailActivity(authCode, "authguide_float_tip_qiku_allow_notification");
                    result = true;
                    break;
                default:
                    //打开360OS权限详情页
                    if (AuthQueryUtil.authCodePermItemMap.containsKey(authCode) && AuthQueryUtil.authCodePermItemMap.get(authCode) != -1) {
                        openAppDetailActivity(authCode, "authguide_float_tip_qiku_normal_auth");
                        result = true;
                    }
                    break;
            }

        }
        catch (Exception e)
        {
            LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
        }
        return result;
    }

    private void openBackgroundActivity(int authCode) {
        LogUtils.logDebug(SdkEnv.TAG, "openBackgroundActivity()");

        Intent intent = new Intent();
        // NEW_TASK lets startActivity run from a non-Activity context such as an application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(SECURITY_PACKAGE_NAME,MEMORY_CLEAN_SETTING_ACTIVITY_NAME);
        SdkEnv.context.startActivity(intent);
        // The UI proxy is notified only after startActivity returns, so a failed launch shows no
        // tip.
        SdkEnv.uiProxy.onUIJump(2, authCode, "authguide_float_tip_qiku_background_activity");
    }

    private void openAppDetailActivity(int authCode, String tipKey) {
        LogUtils.logDebug(SdkEnv.TAG, "openAppDetailActivity()");

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.qihoo360.mobilesafe", "com.qihoo360.mobilesafe" + APP_ENTER_ACTIVITY_CALSS_NAME);
        // The 508 extra asks the entry activity for its permission app-detail page. The nested
        // Intent carries SdkEnv.PACKAGENAME under EXTRA_KEY_APP_PKGNAME.
        intent.putExtra(EXTRA_TARGET, LAUNCH_FROM_360_OS_PERMISSION_APPDETAIL);
        Intent pluginIntent = new Intent();
        pluginIntent.putExtra(EXTRA_KEY_APP_PKGNAME, SdkEnv.PACKAGENAME);
        intent.putExtra(EXTRA_TARGET_PLUGIN_INTENT, pluginIntent);

        SdkEnv.context.startActivity(intent);
        SdkEnv.uiProxy.onUIJump(2, authCode, tipKey);
    }

    @Override
    public int queryAuthStatus(int authCode)
    {
        // The stored status is the starting point; codes not handled below return it unchanged,
        // with no live check.
        int authStatus = AuthGuidePref.getAuthStatus(authCode);

        if (authCode == 44 || authCode == 43)
        {
            // 43 and 44 share one live result: the status queried for whichever code was asked is
            // saved under both.
            authStatus = super.querySpecialAuthStatus(authCode);
            AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(43, authStatus);
            AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(44, authStatus);
        }
        else if (authCode == 5)//悬浮窗
        {
            int status = PermissionUtils.checkOp(SdkEnv.context, FLOAT_WINDOW_OP_CODE );
            // A checkOp result of 3 is neither returned nor saved, so the stored value stands; any
            // other result replaces it and is saved.
            if (status != 3)
            {
                authStatus = status;
                AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, status);
            }
        }
        else if (authCode == 28)
        {
            int status = super.querySpecialAuthStatus(authCode);
            // Same rule as for code 5: a live 3 keeps the stored status.
            if (status != 3)
            {
                authStatus = status;
                AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, authStatus);
            }
        }
        else if (authCode == 24 || authCode == 27 || authCode == 66 || authCode == 71)
        {
            // These codes always take the live status, whatever it is, and save it.
            authStatus = super.querySpecialAuthStatus(authCode);
            AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, authStatus);
        }
        return  authStatus;
    }

    @Override
    public boolean isActivityJumpSupported(int authCode) {
        try {
            // Returns true only when a component was set and PackageManager resolves it; every
            // other path returns false.
            PackageManager packageManager = SdkEnv.context.getPackageManager();
            Intent intent = new Intent();
            if (authCode == 12) {
                intent.setClassName(SECURITY_PACKAGE_NAME, MEMORY_CLEAN_SETTING_ACTIVITY_NAME);
            } else if (authCode == 82)
            {
                // 82 is refused before any lookup, even though it is also mapped to -1.
                return false;
            }
            else {
                // Codes absent from the map or mapped to -1 leave the component null and fall
                // through to false. For example, 99 and 7 both give false, while 13 probes the
                // entry activity unless its stored status is 6.
                if (AuthQueryUtil.authCodePermItemMap.containsKey(authCode) && AuthQueryUtil.authCodePermItemMap.get(authCode) != -1) {
                    int status =AuthGuidePref.getAuthStatus(authCode);
                    if(status==6)
                        return false;
                    else
                    {
                        intent.setClassName("com.qihoo360.mobilesafe", "com.qihoo360.mobilesafe" + APP_ENTER_ACTIVITY_CALSS_NAME);
                    }
                }
            }
            if(intent.getComponent()!=null) {
                ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
                if (resolveInfo != null) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Failures, including a null map before init, give false; they are logged only in
            // debug builds.
            if (SdkEnv.DEBUG) {
                LogUtils.logError(SdkEnv.TAG, e.getMessage(), e);
            }
        }
        return false;
    }

    @Override
    public boolean isAuthCodeRequestSupported(int authCode)
    {
        // Only 66 and 71 qualify. Neither is in authCodePermItemMap, yet queryAuthStatus still
        // checks both live.
        return authCode == 66 || authCode == 71;
    }

    @Override
    public boolean checkDefaultAuthStatus(int authCode)
    {
        // True when init stored a default for the code, either from the built-in table or from a
        // matching server entry.
        return AuthQueryUtil.defaultAuthStatusMap.containsKey(authCode);
    }

    @Override
    public int getDefaultAuthStatus(int authCode)
    {
        // Codes without a default fall back to 3. For example, code 7 returns 3, and so does 24
        // unless a server entry adds it.
        return AuthQueryUtil.defaultAuthStatusMap.containsKey(authCode) ? AuthQueryUtil.defaultAuthStatusMap.get(authCode) : 3;
    }

    @Override
    public void processAuthAsRoot()
    {
    }

    @Override
    public String getName()
    {
        return romName;
    }
    @Override
    public String getVersion()
    {
        return romVersion;
    }
    @Override
    public int getReportHitCode() { return reportHitcode; }

    @Override
    public Boolean autoOpenAuth() {
        // Always false, so callers never expect this adapter to open permissions on its own.
        return false;
    }

    /**
     * 相关表格
     */
    static class AuthQueryUtil
    {
        /**
         * Maps each auth code to a permission item; -1 marks a code this ROM lacks. Such codes are
         * stored as status 6 and refused by the guide and jump checks. The map is null until init
         * runs.
         */
        public static Map<Integer, Integer> authCodePermItemMap = null;
        /**
         * Default status per auth code; server entries can replace or extend the built-in values
         * below.
         */
        public static Map<Integer, Integer> defaultAuthStatusMap = null;

        public static void init(List<DefaultStatusEntity> list)
        {
            // Both maps are recreated on every call, so earlier server overrides are dropped
            // before the list is applied again.
            authCodePermItemMap = new HashMap<>();
            defaultAuthStatusMap = new HashMap<>();

            //authCode与PermItem的映射
            authCodePermItemMap.put(1, 1);//此项为默认项
            authCodePermItemMap.put(2, 1);//此项为默认项
            authCodePermItemMap.put(3, 1);//此项为默认项
            authCodePermItemMap.put(4, 1);//此项为默认项
            authCodePermItemMap.put(5, 1);//此项为默认项
            authCodePermItemMap.put(6, 1);//此项为默认项
            authCodePermItemMap.put(7, -1);//无此项
            authCodePermItemMap.put(8, -1);//无此项
            authCodePermItemMap.put(9, 1);//此项为默认项
            authCodePermItemMap.put(10, -1);//无此项
            authCodePermItemMap.put(11, 1);//此项为默认项
            authCodePermItemMap.put(12, 1);//此项为默认项
            authCodePermItemMap.put(13, 1);//此项为默认项
            authCodePermItemMap.put(14, 1);//此项为默认项
            authCodePermItemMap.put(15, -1);//无此项
            authCodePermItemMap.put(16, 1);//此项为默认项
            authCodePermItemMap.put(17, 1);//此项为默认项
            authCodePermItemMap.put(18, 1);//此项为默认项
            authCodePermItemMap.put(19, 1);//此项为默认项
            authCodePermItemMap.put(20, 1);//此项为默认项
            authCodePermItemMap.put(21, 1);//此项为默认项
            authCodePermItemMap.put(22, 1);//此项为默认项
            authCodePermItemMap.put(23, 1);//此项为默认项
            authCodePermItemMap.put(24, 1);//此项为默认项
            authCodePermItemMap.put(25, -1);//无此项
            authCodePermItemMap.put(26, -1);//无此项
            authCodePermItemMap.put(27, 1);//此项为默认项
            authCodePermItemMap.put(28, 1);//此项为默认项
            authCodePermItemMap.put(43, -1);//无此项
            authCodePermItemMap.put(44, -1);//无此项
            authCodePermItemMap.put(82, -1);//无此项
            authCodePermItemMap.put(83, -1);//无此项


            //各项的默认权限状态
            defaultAuthStatusMap.put(1, 8);
            defaultAuthStatusMap.put(2, 8);
            defaultAuthStatusMap.put(3, 8);
            defaultAuthStatusMap.put(4, 8);
            defaultAuthStatusMap.put(5, 5);
            defaultAuthStatusMap.put(6, 4);
            defaultAuthStatusMap.put(9, 8);
            defaultAuthStatusMap.put(11, 5);
            defaultAuthStatusMap.put(12, 5);
            defaultAuthStatusMap.put(13, 8);
            defaultAuthStatusMap.put(14, 8);
            defaultAuthStatusMap.put(16, 8);
            defaultAuthStatusMap.put(17, 8);
            defaultAuthStatusMap.put(18, 8);
            defaultAuthStatusMap.put(19, 8);
            defaultAuthStatusMap.put(20, 8);
            defaultAuthStatusMap.put(21, 8);
            defaultAuthStatusMap.put(22, 8);
            defaultAuthStatusMap.put(23, 8);
            defaultAuthStatusMap.put(28, 5);

            // Only entries whose rom id equals reportHitcode are applied: 1001 after isAdapted
            // matched, otherwise 0. Later matching entries override earlier ones and the built-in
            // values, so a server status for code 5 replaces the built-in 5. Codes missing from an
            // entry keep their built-in default.
            if (list != null)
            {
                for (DefaultStatusEntity defaultStatusEntity : list)
                {
                    int id = defaultStatusEntity.getRomId();
                    if (id == reportHitcode)
                    {//找到对应ROM的情况
                        for (Map.Entry<Integer, Integer> entry : defaultStatusEntity.getStatusMap().entrySet())
                        {//若不存在则不设置默认值
                            int authCode = entry.getKey();
                            int status = entry.getValue();
                            defaultAuthStatusMap.put(authCode, status);
                        }
                    }
                }
            }
        }
    }
}
