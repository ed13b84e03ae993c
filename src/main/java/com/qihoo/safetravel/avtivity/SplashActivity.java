/*
 * Shows a three-page intro pager with a row of dot indicators, then a privacy agreement panel
 * before the user can enter SafeMainActivity. onCreate runs countMargin to size the bottom margins
 * from the screen height, then init builds the dots and pages, and setListener wires the buttons
 * and the pager. The start button reveals the agreement panel; agree records first use and opens
 * SafeMainActivity at most once, while disagree only hides the panel. Page views and clicks are
 * reported through QdasReport.
 */
package com.qihoo.safetravel.avtivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.magic.R;
import com.qihoo.magic.logcat.LogUtils;
import com.qihoo.magic.saferide.Utils;
import com.qihoo.safetravel.fragment.SplashFragmentOne;
import com.qihoo.safetravel.report.QdasReport;
import com.qihoo.safetravel.utils.ScreenUtils;
import com.qihoo.sdk.report.QHStatAgent;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BaseFragmentActivity {
    private TextView tvStartPlay;
    private LinearLayout llIndexView;
    private List<Fragment> fragments;
    private List<ImageView> ivIndexViews;

    private RelativeLayout privicyAgreement;
    private TextView tips;
    private TextView disAgree;
    private TextView agree;

    /**
     * Heights in dp of the bottom controls; countMargin subtracts their sum (77 dp) from the space
     * left under the picture.
     */
    private final int buttomViewH = 44;
    private final int promptViewH = 27;
    private final int indexViewH = 6;

    /**
     * avgBlankH is one seventh of the free blank space in px and sets the bottom margins of the
     * indicator row, the start button and the pages.
     */
    private double ratioH;
    private double avgBlankH;
    /**
     * Set on the first agree tap, so repeated taps cannot start SafeMainActivity twice.
     */
    private boolean isClick = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarView();
        setContentView(R.layout.activity_splash_pager);
        tvStartPlay = (TextView) findViewById(R.id.tv_go);
        llIndexView = (LinearLayout) findViewById(R.id.ll_index_view);
        // countMargin must run before init, which uses avgBlankH for the page bottom margin.
        countMargin();
        init();
    }

    private void countMargin() {
        // * 整张图片的真实高度 = 手机屏幕的高度 * 真实图片占整张图的高度的比例；
        // * 留白总高度 = 手机屏幕的高度 - 整张图片的真实高度;
        // * 索引view图标距离底部的距离 = (留白总高度 - 底部控件占的高度) / 7;
        double screenHeight = ScreenUtils.getScreenHeight(this);

        LogUtils.p("SplashActivity_", "screenWidth=" + ScreenUtils.getScreenWidth(this)
                + "---screenHeight=" + screenHeight);

        // The picture covers 942/1280 (about 0.736) of the screen height. For example, a 1920 px
        // screen gives realH 1413 and residue 507; if dp2Px turns 77 dp into 231 px, blankH is 276
        // and avgBlankH is about 39.4.
        ratioH = (942.0 / 1280.0);
        double realH = screenHeight * ratioH;
        LogUtils.p("SplashActivity_", "ratioH=" + ratioH
                + "---realH=" + realH);

        double residue = screenHeight - realH;
        LogUtils.p("SplashActivity_", "residue=" + residue);

        double blankH = residue - ScreenUtils.dp2Px(SplashActivity.this, buttomViewH + promptViewH + indexViewH);
        LogUtils.p("SplashActivity_", "blankH=" + blankH);

        avgBlankH = blankH / 7;
        LogUtils.p("SplashActivity_", "avgBlankH=" + avgBlankH);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llIndexView.getLayoutParams();
        // The indicator row sits one blank unit above the bottom (39 px in the example).
        layoutParams.bottomMargin = (int) avgBlankH;
        llIndexView.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) tvStartPlay.getLayoutParams();
        // The start button sits above the indicator row's height plus three blank units: with 18
        // px for 6 dp, that is 18 + 118 = 136 px.
        layoutParams1.bottomMargin = ScreenUtils.dp2Px(this, indexViewH) + (int)(avgBlankH * 3);
        tvStartPlay.setLayoutParams(layoutParams1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume and onPause are paired so the stats agent knows when the screen is visible.
        QHStatAgent.onResume(SplashActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        QHStatAgent.onPause(SplashActivity.this);
    }

    public void init() {
        privicyAgreement = (RelativeLayout) findViewById(R.id.rl_privicy_agreement);
        tips = (TextView) findViewById(R.id.tv_privicy_tips);
        tips.setMovementMethod(LinkMovementMethod.getInstance());
        agree = (TextView) findViewById(R.id.tv_submit);
        disAgree = (TextView) findViewById(R.id.tv_cancel);

        ivIndexViews = new ArrayList<>();
        ivIndexViews.add((ImageView) findViewById(R.id.iv_index_view_one));
        ivIndexViews.add((ImageView) findViewById(R.id.iv_index_view_two));
        ivIndexViews.add((ImageView) findViewById(R.id.iv_index_view_three));
        // Marks the first dot selected before the pager shows page 0.
        resetIndexView(0);

        fragments = new ArrayList<>(4);
        // Passed to each page as its bottom margin: 50 dp plus five blank units.
        int marginButtom = ScreenUtils.dp2Px(this, 50) + (int)(avgBlankH * 5);
        LogUtils.p("SplashActivity_", "marginButtom=" + marginButtom);
        // The three pages share one fragment class and differ by index 1 to 3; the dot list has
        // the same count, so pager positions stay valid for resetIndexView.
        fragments.add(new SplashFragmentOne(marginButtom, 1));
        fragments.add(new SplashFragmentOne(marginButtom, 2));
        fragments.add(new SplashFragmentOne(marginButtom, 3));

        setListener();
    }

    private void setListener() {
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClick) {
                    isClick = true;
                    QdasReport.reportPV("10000004");
                    // First use is recorded before the main screen starts and the splash closes.
                    Utils.setIsFirstTimeUse(SplashActivity.this);
                    Intent intent = new Intent(SplashActivity.this, SafeMainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
        disAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QdasReport.reportPV("10000005");
                // Disagreeing only hides the panel; the user stays on the pager and can press
                // start again.
                privicyAgreement.setVisibility(View.GONE);
            }
        });
        tvStartPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QdasReport.reportPV("10000003");
                QdasReport.reportClick("10000071");
                privicyAgreement.setVisibility(View.VISIBLE);
            }
        });
        ViewPager pager = (ViewPager) findViewById(R.id.splash_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        // Page 0 is shown without onPageSelected being called, so its view is reported here when
        // the pager is set up.
        QdasReport.reportPV("10000068");
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    QdasReport.reportPV("10000068");
                } else if (position == 1) {
                    QdasReport.reportPV("10000069");
                } else if (position == 2){
                    QdasReport.reportPV("10000070");
                }
                resetIndexView(position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Clears every dot, then selects the one at position; position must be below the dot count of
     * three.
     */
    private void resetIndexView(int position) {
        for (int i = 0; i < ivIndexViews.size(); i++) {
            ivIndexViews.get(i).setImageResource(R.drawable.icon_index_unselected);
        }
        ivIndexViews.get(position).setImageResource(R.drawable.icon_index_selected);
    }
}
