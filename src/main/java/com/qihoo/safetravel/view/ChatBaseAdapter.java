/*
 * Base list adapter for chat records. Each mutator creates the record list on demand and then
 * notifies the list view, and getView reuses row views through a holder stored as a view tag.
 * Subclasses supply the row layout per view type, the holder, and the time label for each record.
 */
package com.qihoo.safetravel.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qihoo.magic.R;
import com.qihoo.magic.logcat.LogUtils;
import com.qihoo.safetravel.greendao.ChatRecord;
import com.qihoo.safetravel.view.viewholder.BaseChatViewHolder;

import java.util.ArrayList;

/**
 * 聊天记录Item适配器
 */
public abstract class ChatBaseAdapter<T extends ChatRecord> extends BaseAdapter {
    protected Context mContext;
    protected LayoutInflater mLayoutInflater;
    protected ArrayList<T> mDataList;
    protected ViewGroup mViewGroupParent;

    public ChatBaseAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes by the caller appear after the
     * next notify; null empties the adapter.
     */
    public void setDataList(ArrayList<T> dataList) {
        mDataList = dataList;
        notifyDataSetChanged();

    }

    public ArrayList<T> getDataList() {
        return mDataList;
    }

    /**
     * dataList must be non-null, since addAll throws otherwise.
     */
    public void addDataList(ArrayList<T> dataList) {
        if (mDataList == null) {
            mDataList = new ArrayList<T>();
        }
        mDataList.addAll(dataList);
        notifyDataSetChanged();
    }

    public void addDataItem(T t) {
        if (mDataList == null) {
            mDataList = new ArrayList<T>();
        }
        mDataList.add(t);

        for (int i = 0; i < mDataList.size(); i++) {
            LogUtils.p("ChatRecord list",mDataList.get(i).createTime + "  " + mDataList.get(i).message +" postion "+i);
        }

        notifyDataSetChanged();
    }

    public void addDataListOnHead(ArrayList<T> dataList) {
        if (mDataList == null) {
            mDataList = new ArrayList<T>();
        }
        // Prepends in order, so [a, b] added to [c] gives [a, b, c].
        mDataList.addAll(0, dataList);
        notifyDataSetChanged();
    }

    public void addDataItemOnHead(T t) {
        if (mDataList == null) {
            mDataList = new ArrayList<T>();
        }
        mDataList.add(0, t);
        notifyDataSetChanged();
    }

    public boolean isInDataList(T data) {
        if (mDataList != null) {
            return mDataList.contains(data);
        }
        return false;
    }

    public int indexOfDataList(T data) {
        if (mDataList != null) {
            return mDataList.indexOf(data);
        }
        return -1;
    }

    public void removeItem(T... datas) {
        if (mDataList != null) {
            // Removes the first equal element for each argument; absent items are ignored, and the
            // view is notified even when nothing changed.
            for (ChatRecord data : datas) {
                mDataList.remove(data);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataList != null ? mDataList.size() : 0;
    }

    @Override
    public T getItem(int position) {
        // Out-of-range positions or a missing list give null instead of throwing.
        return (mDataList != null && mDataList.size() > position && position >= 0) ? mDataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mViewGroupParent == null) {
            mViewGroupParent = parent;
        }
        BaseChatViewHolder holder;
        // A recycled view without a holder tag is inflated anew; getItemViewType is 0 unless a
        // subclass overrides it, so getConvertViewResId then always receives 0.
        if (convertView == null || convertView.getTag(R.id.newchat_tag_base_item) == null) {
            convertView = mLayoutInflater.inflate(getConvertViewResId(getItemViewType(position)), null);
            holder = getViewHolder(position, convertView);
            convertView.setTag(R.id.newchat_tag_base_item, holder);
        } else {
            holder = (BaseChatViewHolder) convertView.getTag(R.id.newchat_tag_base_item);
        }
        T data = getItem(position);
        convertView.setTag(R.id.newchat_tag_base_item, holder);
        // The holder gets the record plus its label from getShowTime, and both receive null if
        // getItem found no record.
        holder.onRefreshView(data, getShowTime(data));
        return convertView;
    }

    /**
     * 返回表示时间的字符串
     */
    public abstract String getShowTime(ChatRecord curItemData);


    public abstract BaseChatViewHolder getViewHolder(int position, View convertView);

    /**
     * 获取条目的布局文件id
     */
    public abstract int getConvertViewResId(int tag);

}
