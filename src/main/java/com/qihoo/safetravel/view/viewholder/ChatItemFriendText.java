/*
 * Binds a text record from another user to a chat row. On the first bind it looks up the child
 * views, and on every bind it sets the message and the optional time header.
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

public class ChatItemFriendText extends BaseChatViewHolder {
    /**
     * Row type 3, distinct from the other holders' constants 0, 1, 2 and 4.
     */
    public static final int ViewType = 3;

    private String avatarUrl;

    public ChatItemFriendText(View view, String avatarUrl) {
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
        // A null timeRl marks the first bind, so all five views are looked up once and reused when
        // the row is rebound.
        if (null == timeRl) {
            timeRl = (RelativeLayout) findViewById(R.id.rl_time);
            timeTv = (TextView) findViewById(R.id.newchat_txtView_msg_time);
            unSend = (ImageView) findViewById(R.id.newchat_imgView_listitem_my_text_fail);
            sending = (ProgressBar) findViewById(R.id.newchat_progressbar_listitem_my_text_loading);
            message = (EmojiTextView) findViewById(R.id.newchat_emojiView_listitem_my_text);
        }
        // Data must be a ChatRecord: any other type throws ClassCastException, and null fails on
        // the next line.
        ChatRecord item = (ChatRecord) data;

        message.setText(item.message);

        // A null or empty time hides the whole time row; otherwise it is shown with that text.
        if (TextUtils.isEmpty(time)) {
            timeRl.setVisibility(View.GONE);
        } else {
            timeRl.setVisibility(View.VISIBLE);
            timeTv.setText(time);
        }
    }
}
