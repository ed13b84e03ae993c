/*
 * Holder for row type 1 whose layout is shown as inflated; binding ignores both the data and the
 * time.
 */
package com.qihoo.safetravel.view.viewholder;

import android.view.View;

public class ChatItemNewFriendTips extends BaseChatViewHolder {
    public static final int ViewType = 1;
    public ChatItemNewFriendTips(View view) {
        super(view);
    }

    @Override
    public void onRefreshView(Object data, String time) {

    }
}
