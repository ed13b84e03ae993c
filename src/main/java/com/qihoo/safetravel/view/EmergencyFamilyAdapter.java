/*
 * Lists family members as selectable emergency contacts and marks the row at the selected index.
 * Each row reuses a convert view whose holder is stored as a tag. The holder shows either a
 * member's name with a selected or unselected icon or, for a marker entry, the add-more layout.
 */
package com.qihoo.safetravel.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.magic.R;
import com.qihoo.safetravel.greendao.Family;

import java.util.ArrayList;
import java.util.List;

public class EmergencyFamilyAdapter extends BaseAdapter{
	private List<Family> data = new ArrayList<Family>();
	protected LayoutInflater mLayoutInflater;
	/**
	 * Index of the highlighted row; -1 matches no position, so no row shows as selected.
	 */
	public int selected = -1;

	public EmergencyFamilyAdapter(List<Family> data, Context context){
		// The caller's list is kept by reference, so changes to it show up after
		// notifyDataSetChanged.
		this.data = data;
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return position >= 0 && position <= getCount() - 1 ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EmergencyContactHolder holder;
		// A view is reused only if it already carries a holder under the emergency_select tag;
		// otherwise a fresh row is inflated.
		if (convertView == null || (convertView != null && convertView.getTag(R.id.emergency_select) == null)) {
			convertView = mLayoutInflater.inflate(R.layout.emergency_set_item, null);
			holder = new EmergencyContactHolder();
			holder.selected = (ImageView)convertView.findViewById(R.id.iv_select);
			holder.nickName = (TextView)convertView.findViewById(R.id.tv_nick);
			holder.item = (RelativeLayout)convertView.findViewById(R.id.rl_item);
			holder.addMore = (RelativeLayout)convertView.findViewById(R.id.rl_add_more);
			convertView.setTag(R.id.newchat_tag_base_item, holder);
		} else {
			holder = (EmergencyContactHolder) convertView.getTag(R.id.emergency_select);
		}
		
		Family family = (Family)getItem(position);
		// The holder is stored under emergency_select here for both new and reused rows, so the
		// next reuse check finds it.
		convertView.setTag(R.id.emergency_select, holder);
		holder.setFamilyInfo(family, selected == position);
		
		return convertView;
	}

	public class EmergencyContactHolder {
		public ImageView selected;
		public TextView nickName;
		public RelativeLayout item;
		public RelativeLayout addMore;
		
		public void setFamilyInfo(Family family, boolean visiable) {
			// An entry whose qid is "-100" is not shown as a contact: it hides the contact row and
			// shows the add-more row instead.
			if(!TextUtils.isEmpty(family.qid) && family.qid.equals("-100")){
				item.setVisibility(View.GONE);
				addMore.setVisibility(View.VISIBLE);
			}else{
				item.setVisibility(View.VISIBLE);
				addMore.setVisibility(View.GONE);
				
				// The name falls back from remark to nickname to phone number. If all three are
				// empty, the text view keeps what it had, which on a reused row is the previous
				// member's name.
				if(!TextUtils.isEmpty(family.remark)) {
					nickName.setText(family.remark);
				}else if(!TextUtils.isEmpty(family.nickname)){
					nickName.setText(family.nickname);
				}else if(!TextUtils.isEmpty(family.phonenum)){
					nickName.setText(family.phonenum);
				}

				if(visiable){
					selected.setBackgroundResource(R.drawable.selected);
				}else{
					selected.setBackgroundResource(R.drawable.unselect);
				}
			}
		}
	}
}
