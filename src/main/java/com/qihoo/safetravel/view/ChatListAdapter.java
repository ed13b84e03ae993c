/*
 * Feeds a chat conversation of ChatRecord rows to the base adapter and picks one of five row kinds
 * for each record, with the matching layout and view holder. getItemViewType decides the kind from
 * the record's type field and from its sender, recipient and send state, compared with the two ids
 * given at construction. getConvertViewResId and getViewHolder then map that kind to a layout and
 * to a holder that gets the friend's or the own avatar. getShowTime formats each record's send
 * time against the record just before it.
 */
package com.qihoo.safetravel.view;

import android.content.Context;
import android.view.View;

import com.qihoo.magic.R;
import com.qihoo.safetravel.greendao.ChatRecord;
import com.qihoo.safetravel.utils.TimeUtil;
import com.qihoo.safetravel.view.viewholder.BaseChatViewHolder;
import com.qihoo.safetravel.view.viewholder.ChatItemFriendText;
import com.qihoo.safetravel.view.viewholder.ChatItemNewFriendTips;
import com.qihoo.safetravel.view.viewholder.ChatItemRemindView;
import com.qihoo.safetravel.view.viewholder.ChatItemSelfText;
import com.qihoo.safetravel.view.viewholder.ChatItemSelfUnSend;

public class ChatListAdapter extends ChatBaseAdapter<ChatRecord>{
	/**
	 * avatar goes to the received-text holder; selfAvatar goes to both own-message holders.
	 */
	public String avatar, selfAvatar;
	public String qid;
	public String toqid;
	public Context context;
	
	public ChatListAdapter(Context context, String formId, String toId, String avatar, String selfAvatar) {
		super(context);
		this.context = context;
		this.qid = formId;
		this.toqid = toId;
		this.avatar = avatar;
		this.selfAvatar = selfAvatar;
	}
	
	@Override
	public int indexOfDataList(ChatRecord t) {
		int index = super.indexOfDataList(t);
		return index != -1 ? index : -1;
	}
	
	@Override
	public String getShowTime(ChatRecord msg) {
		// index is -1 when the record is not in the list, so the lookup at index - 1 falls outside
		// the list and yields null. Example: for the first record, index 0 looks up -1 and gets
		// null, the loop does not run because 0 - 1 is not above 0, and -1 is passed as the
		// previous time.
		int index = indexOfDataList(msg);
		ChatRecord temp = getItem(index - 1);
		int i = 1;
		while(temp == null && (index - i) > 0){
			++i;
			temp = getItem(index - i);
		}
			
		return TimeUtil.formatTimeStrToNewChat(temp == null ? -1 : temp.sendTime, msg.sendTime);
	}
	
	@Override
	public int getConvertViewResId(int type) {
		int layoutId;
		switch (type) {
			// Kind 1 (new-friend tip) has no case here, so like any unknown kind it gets the
			// own-text layout from the default branch.
			case 3:
				layoutId = R.layout.chat_item_msg_other_text;
				break;
			default:
			case 0:
				layoutId = R.layout.chat_item_msg_self_text;
				break;
			case 2:
				layoutId = R.layout.chat_item_msg_self_unsend_text;
				break;
			case 4:
				layoutId = R.layout.chat_item_msg_remind_view;
				break;
		}
		return layoutId;
	}
	
	@Override
	public BaseChatViewHolder getViewHolder(int position, View convertView) {
		int type = getItemViewType(position);
		BaseChatViewHolder viewHolder;
		
		
		switch (type) {
			case 3:
				viewHolder = new ChatItemFriendText(convertView, avatar);
				break;
			default:
			case 0:
				viewHolder = new ChatItemSelfText(convertView, selfAvatar);
				break;
			case 2:
				viewHolder = new ChatItemSelfUnSend(convertView, selfAvatar);
				break;
			case 4:
				viewHolder = new ChatItemRemindView(convertView);
				break;
			case 1:
				viewHolder = new ChatItemNewFriendTips(convertView);
				break;
		}
		
		return viewHolder;
	}
	
	@Override
	public ChatRecord getItem(int position) {
		return mDataList != null && mDataList.size() > position && position >= 0 ? mDataList.get(position) : null;
	}
	
	@Override
	public int getViewTypeCount() {
		return 5;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Position must be inside the list: getItem returns null otherwise, and the fields below
		// are read without a check.
		ChatRecord item = getItem(position);
		// Record types 1, 2 and 3 all render as the reminder row whatever their sender, so this
		// test has to stay ahead of the sender checks.
		if(item.type == 1
				|| item.type == 2
				|| item.type == 3){
			return 4;
		}

		if(item.fromqid.equals(qid) && item.toqid.equals(qid)){ //自己发给自己的消息显示为新好友提示
			return 1;
		}else if(item.fromqid.equals(qid) && item.isSend == 1){
			return 0;
		}else if(item.fromqid.equals(qid) && (item.isSend == 0 || item.isSend == 2)){
			return 2;
		}else if(item.fromqid.equals(toqid)){
			return 3;
		} else {
			return 0;
		}
	}


}
