/*
 * Binds a reminder-style ChatRecord to a row with an optional time header, a text bubble and a
 * type-dependent icon. The views are looked up on the first bind and then reused, and the bubble
 * widths are reset on every bind.
 */
package com.qihoo.safetravel.view.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.magic.R;
import com.qihoo.safetravel.greendao.ChatRecord;
import com.qihoo.safetravel.view.RoundedImageView;

public class ChatItemRemindView extends BaseChatViewHolder {
    public static final int ViewType = 4;

    public ChatItemRemindView(View view) {
        super(view);
    }

    private RelativeLayout timeRl;
    private TextView timeTv;// 时间
    private TextView tvChatContent;
    private LinearLayout llChatContent;
    private RoundedImageView chatIcon;

    @Override
    public void onRefreshView(Object data, String time) {
        // Anything that is not a ChatRecord, including null, leaves the row as it was.
        if (data == null || !(data instanceof ChatRecord)) {
            return;
        }
        ChatRecord record = (ChatRecord) data;

        if (null == timeRl) {
            timeRl = (RelativeLayout) findViewById(R.id.rl_time);
            timeTv = (TextView) findViewById(R.id.newchat_txtView_msg_time);
            tvChatContent = (TextView) findViewById(R.id.tv_chat_content);
            llChatContent = (LinearLayout) findViewById(R.id.ll_chat_content);
            chatIcon = (RoundedImageView) findViewById(R.id.riv_chat_icon);
        }
        if (TextUtils.isEmpty(time)) {
            timeRl.setVisibility(View.GONE);
        } else {
            timeRl.setVisibility(View.VISIBLE);
            timeTv.setText(time);
        }


        tvChatContent.setText(record.message);

        // Sets both the bubble container and its text to WRAP_CONTENT on every bind, so the bubble
        // sizes to the current message whatever width its views held before.
        ViewGroup.LayoutParams layoutParams = llChatContent.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        llChatContent.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams layoutParamsText = tvChatContent.getLayoutParams();
        layoutParamsText.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        tvChatContent.setLayoutParams(layoutParamsText);

        // Types 1, 2 and 3 pick the icon; any other type leaves the icon unchanged. For example, a
        // reused row that last showed type 2 keeps the type-2 icon when it is bound to a type-5
        // record.
        if(record.type==1){
            chatIcon.setImageResource(R.drawable.icon_chat_home);
        }else if(record.type==2){
            chatIcon.setImageResource(R.drawable.icon_chat_company);
        }else if(record.type==3){
            chatIcon.setImageResource(R.drawable.icon_share_loc);
        }

    }
}
