/*
 * Binds the current user's sent text record to a chat row. The child views are looked up once and
 * reused, the failure icon is always hidden, and the time header shows only when a time is given.
 */
package com.qihoo.safetravel.view.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.magic.R;
import com.qihoo.safetravel.greendao.ChatRecord;
import com.qihoo.safetravel.view.emoji.EmojiTextView;

public class ChatItemSelfText extends BaseChatViewHolder {
    /**
     * Row type 0, distinct from the other holders' constants 1, 2, 3 and 4.
     */
    public static final int ViewType = 0;

    private String avatarUrl;

    public ChatItemSelfText(View view, String avatarUrl) {
        super(view);
        this.avatarUrl = avatarUrl;
    }

    private RelativeLayout timeRl;
    private TextView timeTv;// 时间
    private ImageView unSend;// 发送失败
    private ProgressBar sending;// 发送中
    private EmojiTextView message;// 消息

    @Override
    public void onRefreshView(Object data, String time) {
        // The first bind finds timeRl null, looks up all five views and caches them for later
        // rebinds.
        if (null == timeRl) {
            timeRl = (RelativeLayout) findViewById(R.id.rl_time);
            timeTv = (TextView) findViewById(R.id.newchat_txtView_msg_time);
            unSend = (ImageView) findViewById(R.id.newchat_imgView_listitem_my_text_fail);
            sending = (ProgressBar) findViewById(R.id.newchat_progressbar_listitem_my_text_loading);
            message = (EmojiTextView) findViewById(R.id.newchat_emojiView_listitem_my_text);
        }
        // A non-ChatRecord argument throws ClassCastException, and a null one fails when its
        // message is read.
        ChatRecord item = (ChatRecord) data;

        message.setText(item.message);

        // This holder never shows the send-failure icon; the progress bar is not changed here.
        unSend.setVisibility(View.GONE);

        // A null or empty time collapses the time row.
        if (TextUtils.isEmpty(time)) {
            timeRl.setVisibility(View.GONE);
        } else {
            timeRl.setVisibility(View.VISIBLE);
            timeTv.setText(time);
        }
    }
}
