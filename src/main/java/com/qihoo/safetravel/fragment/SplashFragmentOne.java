package com.qihoo.safetravel.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.qihoo.magic.R;

/**
 * One intro page of SplashActivity: page 1 to 3, each with its own layout. Its content is kept
 * marginBottom pixels above the bottom, clear of the dots and the start button. Both values are
 * kept in the arguments, so the page comes back when the activity is recreated.
 */
public class SplashFragmentOne extends Fragment {
    private static final int[] LAYOUTS = {
            R.layout.layout_splash_guide1, R.layout.layout_splash_guide2, R.layout.layout_splash_guide3};

    public SplashFragmentOne() {
    }

    public SplashFragmentOne(int marginBottom, int page) {
        Bundle args = new Bundle();
        args.putInt("marginBottom", marginBottom);
        args.putInt("page", page);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUTS[getArguments().getInt("page") - 1], container, false);
        View image = view.findViewById(R.id.iv_splash_image);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) image.getLayoutParams();
        lp.bottomMargin = getArguments().getInt("marginBottom");
        image.setLayoutParams(lp);
        return view;
    }
}
