package com.qihoo.safetravel.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.qihoo.magic.R;
import com.qihoo.safetravel.bean.MessageItem;
import com.qihoo.safetravel.model.MessageCenterModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The message list is read and sorted once, in the constructor. Later changes to the stored
 * messages do not appear until a new adapter is created.
 */
public class MessageCenterListAdapter extends RecyclerView.Adapter<MessageCenterListAdapter.ViewHolder> {
    private final List<MessageItem> mMessageList;
    private Context mContext;

    public MessageCenterListAdapter(Context context) {
        mContext = context;
        mMessageList = MessageCenterModel.readMsgList();
        // Sorts in place by MessageItem's own natural ordering, so the row order is defined by
        // that class.
        Collections.sort(mMessageList);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.message_center_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final MessageItem messageItem = mMessageList.get(position);
        Glide.with(mContext).load(messageItem.icon)
                .asBitmap().error(R.drawable.default_head_image).diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.msgIcon);
        // Both branches set the visibility because holders are recycled. Otherwise a read item
        // could keep the red dot left by an unread one.
        if (messageItem.isRead) {
            holder.msgRedDot.setVisibility(View.GONE);
        } else {
            holder.msgRedDot.setVisibility(View.VISIBLE);
        }
        holder.msgTitle.setText(messageItem.title);
        // Only message types 100 and 101 get a description from string resources.
        if (messageItem.msgType == 100) {
            holder.msgDesc.setText(R.string.safe_ride_msg_center_family_delete_me);
        } else if (messageItem.msgType == 101) {
            holder.msgDesc.setText(R.string.safe_ride_msg_center_family_reject_me);
        }
        holder.msgTime.setText(getFormattedTime(messageItem.time));
        // The last row hides its spacing view, so no gap is drawn after the final message.
        if (position == mMessageList.size() - 1) {
            holder.spacing.setVisibility(View.GONE);
        } else {
            holder.spacing.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mMessageList.size();
    }

    /**
     * Messages from today show the clock time and older ones show month and day. For example, a
     * message at 9:05 this morning shows "09:05".
     */
    private String getFormattedTime(long time) {
        String formattedTime = "";
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        // The cutoff is the start of today in the device's default time zone.
        if (time >= today.getTimeInMillis()) {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            formattedTime = format.format(new Date(time));
        } else {
            SimpleDateFormat format = new SimpleDateFormat("MM-dd");
            formattedTime = format.format(new Date(time));
        }
        return formattedTime;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView msgIcon;
        ImageView msgRedDot;
        TextView msgTitle;
        TextView msgDesc;
        TextView msgTime;
        View spacing;

        public ViewHolder(View itemView) {
            super(itemView);
            msgIcon = (ImageView) itemView.findViewById(R.id.iv_msg_icon);
            msgRedDot = (ImageView) itemView.findViewById(R.id.iv_msg_red_dot);
            msgTitle = (TextView) itemView.findViewById(R.id.tv_msg_title);
            msgDesc = (TextView) itemView.findViewById(R.id.tv_msg_desc);
            msgTime = (TextView) itemView.findViewById(R.id.tv_msg_time);
            spacing = itemView.findViewById(R.id.vw_spacing);
        }
    }
}
