/*
 * Binds the user's own message together with its send state. It caches the child views on the
 * first bind and then switches the failure icon and the progress bar from the record's isSend
 * value.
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

public class ChatItemSelfUnSend extends BaseChatViewHolder {
    /**
     * Row type 2, distinct from the other holders' constants.
     */
    public static final int ViewType = 2;
    public String selfAvatar;

    public ChatItemSelfUnSend(View view, String selfAvatar) {
        super(view);
        this.selfAvatar = selfAvatar;

    }

    private RelativeLayout timeRl;
    private TextView timeTv;// 时间
    private ImageView unSend;// 发送失败
    private ProgressBar sending;// 发送中
    private EmojiTextView message;// 消息

    @Override
    public void onRefreshView(Object data, String time) {
        // The views are looked up once, when timeRl is still null, and reused afterwards.
        if (null == timeRl) {
            timeRl = (RelativeLayout) findViewById(R.id.rl_time);
            timeTv = (TextView) findViewById(R.id.newchat_txtView_msg_time);
            unSend = (ImageView) findViewById(R.id.newchat_imgView_listitem_my_text_fail);
            sending = (ProgressBar) findViewById(R.id.newchat_progressbar_listitem_my_text_loading);
            message = (EmojiTextView) findViewById(R.id.newchat_emojiView_listitem_my_text);
        }
        ChatRecord item = (ChatRecord) data;

        message.setText(item.message);

        // isSend 0 shows the failure icon, 2 shows the progress bar, and 1 hides both. Any other
        // value leaves both as the previous bind set them; for example, a row reused from a failed
        // message keeps its failure icon if it is bound to isSend 3.
        if (item.isSend == 0) {
            unSend.setVisibility(View.VISIBLE);
            sending.setVisibility(View.GONE);
        } else if (item.isSend == 2) {
            unSend.setVisibility(View.GONE);
            sending.setVisibility(View.VISIBLE);
        } else if (item.isSend == 1) {
            unSend.setVisibility(View.GONE);
            sending.setVisibility(View.GONE);
        }

        // A null or empty time hides the time header; otherwise the header shows the given time.
        if (TextUtils.isEmpty(time)) {
            timeRl.setVisibility(View.GONE);
        } else {
            timeRl.setVisibility(View.VISIBLE);
            timeTv.setText(time);
        }
    }
}
