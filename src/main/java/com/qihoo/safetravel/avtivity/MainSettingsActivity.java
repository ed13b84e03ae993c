/*
 * Builds the settings screen, where each row opens another page, saves a switch to preferences, or
 * runs an action. Both switch rows write their state to preferences, and the location-sharing
 * switch also syncs the choice to the server and starts or stops the location report service. The
 * keep-alive row is shown or hidden in onStart rather than onCreate, so coming back from the
 * permission page rereads its visibility and red-dot state. Logging out goes through the
 * LogoutPanel created at the end of onCreate, and the page closes only if the logout succeeds.
 */
package com.qihoo.safetravel.avtivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import com.qihoo.magic.R;
import com.qihoo.magic.core.DockerActivity;
import com.qihoo.magic.logcat.LogUtils;
import com.qihoo.magic.saferide.PermissionRequester;
import com.qihoo.safetravel.location.LocationReportService;
import com.qihoo.safetravel.net.callbacks.ActionCallback;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.RequestFailure;
import com.qihoo.safetravel.presenter.UserPre;
import com.qihoo.safetravel.report.QdasReport;
import com.qihoo.safetravel.view.LogoutPanel;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.mobilesafe.ui.common.checkbox.ICustomCheckBox;
import com.qihoo360.mobilesafe.ui.common.layout.CommonListRow1;
import com.qihoo360.mobilesafe.ui.common.layout.CommonListRowSwitcher;
import com.qihoo360.mobilesafe.update.UpdatePrefs;
import com.qihoo360.mobilesafe.update.UpdateScreen;

/**
 * 设置页
 */
public class MainSettingsActivity extends DockerActivity implements View.OnClickListener {
  private static final String TAG = MainSettingsActivity.class.getSimpleName();

  /**
   * Wraps the logout ViewStub and is built once in onCreate, so the submit button's handler in
   * onClick relies on onCreate having run.
   */
  private LogoutPanel logoutPanel;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    QdasReport.reportPV("10000037");
    setContentView(R.layout.activity_main_settings);
    setStatusBarColor(R.color.comm_3B414C);

    findViewById(R.id.iv_back).setOnClickListener(this);
    findViewById(R.id.vw_emergency_contact).setOnClickListener(this);

    CommonListRowSwitcher crsShareLocation = (CommonListRowSwitcher) findViewById(R.id.vw_share_location);
    crsShareLocation.setOnCheckedChangedListener(new ICustomCheckBox.OnCheckChangedListener() {
      @Override
      public void onCheckChanged(View v, boolean checked) {
        // The local preference is written before the server call, so the switch state and the
        // report service never wait on the network; a failed server save leaves the local value as
        // set.
        Pref.setBoolean("location_sharing_enabled", checked);

        saveLocationShareSetting(checked);

        // 创建/销毁定位上报任务
        if (checked) {
          // 创建定位上报任务
          LocationReportService.onStartLocReportService(MainSettingsActivity.this);
        } else {
          // 销毁定位上报任务
          LocationReportService.onStopLocReportService(MainSettingsActivity.this);
        }
      }
    });
    // The stored value defaults to true, so on first use the switch shows sharing as on.
    crsShareLocation.setChecked(Pref.getBoolean("location_sharing_enabled", true));

    findViewById(R.id.vw_feedback).setOnClickListener(this);
    findViewById(R.id.vw_about).setOnClickListener(this);
    findViewById(R.id.vw_check_update).setOnClickListener(this);
    findViewById(R.id.tv_submit).setOnClickListener(this);

    CommonListRowSwitcher crsAddUserExperiencePlan = (CommonListRowSwitcher) findViewById(R.id.vm_add_user_experience_plan);
    crsAddUserExperiencePlan.setOnCheckedChangedListener(new ICustomCheckBox.OnCheckChangedListener() {
      @Override
      public void onCheckChanged(View v, boolean checked) {
        Pref.setBoolean("user_experience_plan", checked);
      }
    });

    // Also defaults to true when the preference has never been written.
    crsAddUserExperiencePlan.setChecked(Pref.getBoolean("user_experience_plan", true));

    logoutPanel = new LogoutPanel((ViewStub) findViewById(R.id.vs_logout));
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Runs on every onStart, so a permission granted on the permission page clears the red dot
    // when the user comes back here.
    if (shouldShowKeepAlive()) {
      CommonListRow1 crow1KeepAlive = (CommonListRow1) findViewById(R.id.vw_keep_alive);
      crow1KeepAlive.setOnClickListener(this);
      // The dot needs both the stored flag (default true) and at least one of the six permissions
      // still missing; with all six granted it stays hidden whatever the flag holds.
      crow1KeepAlive.setRedDotShow(Pref.getBoolean("should_show_keep_alive_red_dot", true) && shouldShowKeepAliveRedDot());
    } else {
      // With no adapted permission on this device, both the row and its tip row are removed from
      // the layout.
      findViewById(R.id.vw_keep_alive).setVisibility(View.GONE);
      findViewById(R.id.vw_keep_alive_tip).setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.iv_back:
        finish();
        break;

      case R.id.vw_emergency_contact:
        QdasReport.reportClick("10000072");
        EmergencyContactActivity.goEmergencyContactActivity(this);
        break;

      case R.id.vw_keep_alive:
        QdasReport.reportPV("10000038");
        PermissionSettingActivity.start(this);
        break;

      case R.id.vw_feedback:
        QdasReport.reportClick("10000073");
        FeedbackActivity.start(this);
        break;

      case R.id.vw_check_update:
        // 检测更新
        QdasReport.reportClick("10000074");
        handleUpdate();
        // After opening the update screen, the current update version is stored as the promoted
        // one.
        UpdatePrefs.setPromotedUpdateVersion(UpdatePrefs.getUpdateVersion());
        break;

      case R.id.vw_about:
        QdasReport.reportClick("10000075");
        SafeRideAboutActivity.start(this);
        break;

      case R.id.tv_submit:
        logoutPanel.logOut(new ActionCallback() {
          @Override
          public void onFinish(boolean successful) {
            // On failure the page stays open so the user can retry.
            if (successful) {
              finish();
            }
          }
        });
        break;
    }
  }

  /**
   * 开启设置页
   */
  synchronized public static void start(Context context) {
    Intent intent = new Intent(context, MainSettingsActivity.class);
    context.startActivity(intent);
  }

  /**
   * Returns true when at least one of the six permission ids is adapted for this device's ROM,
   * deciding whether the keep-alive row is shown at all.
   */
  private boolean shouldShowKeepAlive() {
    boolean showMiuiStartActivity = PermissionRequester.getInstance().isRomAdapted(11);
    boolean showMiuiBackgroundPopper = PermissionRequester.getInstance().isRomAdapted(12);
    boolean showMiuiHideFromRecent = PermissionRequester.getInstance().isRomAdapted(28);
    boolean showMiuiPowerModel = PermissionRequester.getInstance().isRomAdapted(41);
    boolean showSuperPowerSaving = PermissionRequester.getInstance().isRomAdapted(3);
    boolean showAutomaticBoot = PermissionRequester.getInstance().isRomAdapted(1);

    return showMiuiStartActivity || showMiuiBackgroundPopper || showMiuiHideFromRecent || showMiuiPowerModel
        || showSuperPowerSaving || showAutomaticBoot;
  }

  /**
   * Returns true unless all six permission ids are already granted; a single missing grant is
   * enough to ask for the red dot.
   */
  private boolean shouldShowKeepAliveRedDot() {
    boolean hasMiuiStartActivityPermission = PermissionRequester.getInstance().hasPermission(11);
    boolean hasMiuiBackgroundPopperPermission = PermissionRequester.getInstance().hasPermission(12);
    boolean hasMiuiHideFromRecentPermission = PermissionRequester.getInstance().hasPermission(28);
    boolean hasMiuiPowerModelPermission = PermissionRequester.getInstance().hasPermission(41);
    boolean hasSuperPowerSavePermission = PermissionRequester.getInstance().hasPermission(3);
    boolean hasAutomaticBootPermission = PermissionRequester.getInstance().hasPermission(1);

    return !(hasMiuiStartActivityPermission && hasMiuiBackgroundPopperPermission && hasMiuiHideFromRecentPermission
        && hasMiuiPowerModelPermission && hasSuperPowerSavePermission && hasAutomaticBootPermission);
  }

  private void handleUpdate() {
    Intent intent = new Intent(MainSettingsActivity.this, UpdateScreen.class);
    // Flag value 1 tells the update screen how it was opened, here from the manual check row.
    intent.putExtra("update_notify_type", 1);
    startActivity(intent);
  }

  /**
   * 保存上报地理位置开关设置
   *
   * @param isOpen 是否开启上报地理位置功能
   */
  private void saveLocationShareSetting(boolean isOpen) {
    // Only a response code of 0 is logged as success; other codes and failures are logged at most
    // and never roll back the switch or the preference.
    new UserPre().setLocationShare(isOpen, new HttpCallback<Object>() {
      @Override
      public void onResponse(Object data, String message, int code) {
        if (code == 0) {
          LogUtils.p(TAG, "Save location share success, message: " + message);
        }
      }

      @Override
      public void onFailure(RequestFailure failType, Exception e) {
        LogUtils.p(TAG, "Save location share failed, fail reason: " + failType.what);
      }
    });
  }
}
