package com.qihoo.safetravel.view;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.qihoo.magic.R;
import com.qihoo.magic.account.AccountUtil;
import com.qihoo.magic.logcat.LogUtils;
import com.qihoo.safetravel.avtivity.NewChatActivity;
import com.qihoo.safetravel.greendao.ChatRecord;
import com.qihoo.safetravel.greendao.Family;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.net.bean.FamilyInfo;
import com.qihoo.safetravel.presenter.UserPre;
import com.qihoo.safetravel.report.QdasReport;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Adapter showing one row per Family followed by a single trailing "add" footer row. mFamilyList
 * is kept in Family's natural order and re-sorted after every change that can affect ordering.
 */
public class FamilyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static final String TAG = FamilyListAdapter.class.getSimpleName();
    private final int TYPE_NORMAL = 0;
    private final int TYPE_FOOT = 1;

    private Activity mContext;
    private List<Family> mFamilyList;
    private UserPre mUserPre;

    /**
     * Collections.sort works in place, so the caller's list is reordered too. Family must be
     * Comparable.
     */
    public FamilyListAdapter(Activity mContext, List<Family> familyList, UserPre userPre) {
        this.mContext = mContext;
        this.mFamilyList = familyList;
        this.mUserPre = userPre;
        Collections.sort(mFamilyList);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_NORMAL) {
            View normalView = LayoutInflater.from(mContext).inflate(R.layout.layout_family_normal_item, parent, false);
            holder =  new NormalViewHolder(normalView);

            // Tapping the avatar opens the chat and also clears the unread badge. Tapping anywhere
            // else on the row opens the chat without clearing it.
            normalView.findViewById(R.id.iv_family_avatar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured here, because this
                    // holder is reused for different rows.
                    Family family = mFamilyList.get(holder.getAdapterPosition());
                    NewChatActivity.start(mContext, family.familyqid);
                    ((NormalViewHolder)holder).redDot.setVisibility(View.GONE);
                    ((NormalViewHolder)holder).numberOfNewMsg.setVisibility(View.GONE);
                    // Only the in-memory count is reset and nothing is notified. The badge views
                    // are hidden directly instead.
                    family.numberOfNewMsg = 0;
                }
            });

            normalView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QdasReport.reportClick("10000022");
                    Family family = mFamilyList.get(holder.getAdapterPosition());
                    NewChatActivity.start(mContext, family.familyqid);
                }
            });

        } else {
            View footView = LayoutInflater.from(mContext).inflate(R.layout.layout_family_add_item, parent, false);
            footView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QdasReport.reportPV("10000006");
                    new AddFamilyDialog(mContext, mUserPre).show();
                }
            });

            holder = new FootViewHolder(footView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == TYPE_NORMAL) {
            // getItemViewType returned TYPE_NORMAL, so position < mFamilyList.size().
            Family family = mFamilyList.get(position);
            LogUtils.p(TAG, "family name: " + family.nickname);

            Glide.with(mContext).load(family.avatar).asBitmap().error(R.drawable.default_head_image)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(((NormalViewHolder)holder).familyAvatar);

            // Display name precedence is remark, then nickname, then phonenum, then userName. If
            // all four are empty, the text is left unchanged.
            if (!TextUtils.isEmpty(family.remark)) {
                ((NormalViewHolder) holder).familyName.setText(family.remark);
            }else if (!TextUtils.isEmpty(family.nickname)) {
                ((NormalViewHolder) holder).familyName.setText(family.nickname);
            } else if(!TextUtils.isEmpty(family.phonenum)) {
                ((NormalViewHolder) holder).familyName.setText(family.phonenum);
            } else if(!TextUtils.isEmpty(family.userName)) {
                ((NormalViewHolder) holder).familyName.setText(family.userName);
            }
            if (family.numberOfNewMsg > 0) {
                ((NormalViewHolder) holder).redDot.setVisibility(View.VISIBLE);
                ((NormalViewHolder) holder).numberOfNewMsg.setVisibility(View.VISIBLE);
                // Counts up to 99 are shown as digits and anything larger as "..." (99 gives "99",
                // 100 gives "...").
                if (family.numberOfNewMsg > 99) {
                    ((NormalViewHolder) holder).numberOfNewMsg.setText("...");
                } else {
                    ((NormalViewHolder) holder).numberOfNewMsg.setText(String.valueOf(family.numberOfNewMsg));
                }
            } else {
                ((NormalViewHolder) holder).redDot.setVisibility(View.GONE);
                ((NormalViewHolder) holder).numberOfNewMsg.setVisibility(View.GONE);
            }

            // currentState 0 to 3 controls which status views show. Only state 2 shows
            // lastUpdateTime.
            if (family.currentState == 0) {
                ((NormalViewHolder) holder).stateFlag.setVisibility(View.GONE);
                ((NormalViewHolder) holder).stateDesc.setVisibility(View.GONE);
                ((NormalViewHolder) holder).lastUpdateTime.setVisibility(View.GONE);
            } else if (family.currentState == 1) {
                ((NormalViewHolder) holder).stateFlag.setVisibility(View.VISIBLE);
                ((NormalViewHolder) holder).stateDesc.setVisibility(View.VISIBLE);
                ((NormalViewHolder) holder).lastUpdateTime.setVisibility(View.GONE);
                ((NormalViewHolder) holder).stateFlag.setImageResource(R.drawable.location_sharing_flag);
                ((NormalViewHolder) holder).stateDesc.setText(R.string.family_list_sharing_location_with_you);
            } else if (family.currentState == 2) {
                ((NormalViewHolder) holder).stateFlag.setVisibility(View.VISIBLE);
                ((NormalViewHolder) holder).stateDesc.setVisibility(View.VISIBLE);
                ((NormalViewHolder) holder).lastUpdateTime.setVisibility(View.VISIBLE);
                ((NormalViewHolder) holder).stateFlag.setImageResource(R.drawable.location_blue_flag);
                // remindType 100 and 101 are set by remindLocation from cmdType "2" and "1". Any
                // other value falls back to the address.
                if (family.remindType == 100) {
                    ((NormalViewHolder) holder).stateDesc.setText("到家了");
                } else if (family.remindType == 101) {
                    ((NormalViewHolder) holder).stateDesc.setText("下班了");
                } else {
                    if (TextUtils.isEmpty(family.address)) {
                        ((NormalViewHolder) holder).stateDesc.setText("未知位置");
                    } else {
                        ((NormalViewHolder) holder).stateDesc.setText(family.address);
                    }
                }
                ((NormalViewHolder) holder).lastUpdateTime.setText(getFormattedTime(family.lastUpdateTime));
            } else if (family.currentState == 3) {
                ((NormalViewHolder) holder).stateFlag.setVisibility(View.VISIBLE);
                ((NormalViewHolder) holder).stateDesc.setVisibility(View.VISIBLE);
                ((NormalViewHolder) holder).lastUpdateTime.setVisibility(View.GONE);
                ((NormalViewHolder) holder).stateFlag.setImageResource(R.drawable.location_blue_flag);
                ((NormalViewHolder) holder).stateDesc.setText("已关闭位置分享");
            }
        }
    }

    /**
     * Every position from mFamilyList.size() on is the footer. getItemCount makes that exactly one
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < mFamilyList.size()) {
            return TYPE_NORMAL;
        } else {
            return TYPE_FOOT;
        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the footer, so an empty list still shows the add row.
        return mFamilyList.size() + 1;
    }

    public static class NormalViewHolder extends RecyclerView.ViewHolder {

        ImageView familyAvatar;
        TextView familyName;
        TextView numberOfNewMsg;
        ImageView redDot;
        ImageView stateFlag;  // 是否在分享位置
        TextView stateDesc;   // 描述
        TextView lastUpdateTime;

        public NormalViewHolder(View itemView) {
            super(itemView);
            familyAvatar = (ImageView) itemView.findViewById(R.id.iv_family_avatar);
            familyName = (TextView) itemView.findViewById(R.id.tv_family_name);
            numberOfNewMsg = (TextView) itemView.findViewById(R.id.tv_num_new_msg);
            redDot = (ImageView) itemView.findViewById(R.id.iv_red_dot);
            stateFlag = (ImageView) itemView.findViewById(R.id.iv_state_flag);
            stateDesc = (TextView) itemView.findViewById(R.id.tv_state_desc);
            lastUpdateTime = (TextView) itemView.findViewById(R.id.tv_last_update_time);
        }
    }


    public static class FootViewHolder extends RecyclerView.ViewHolder {
        public FootViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Carries unread counts from the current list into the new one. Entries are matched with
     * equals via contains/indexOf, then the new list replaces the old one and is sorted in place.
     */
    public synchronized void refresh(List<Family> familyList) {
        for (Family family : familyList) {
            if (mFamilyList.contains(family)) {
                family.numberOfNewMsg = mFamilyList.get(mFamilyList.indexOf(family)).numberOfNewMsg;
            }
        }
        mFamilyList = familyList;
        Collections.sort(mFamilyList);
        notifyDataSetChanged();
    }

    /**
     * Matches entries by familyqid against info.qid, and only the first matching family is
     * updated. Infos with no matching family are ignored.
     */
    public synchronized void updateInfo(List<FamilyInfo> infoList) {
        for (FamilyInfo info : infoList) {
            for (Family family : mFamilyList) {
                if (family.familyqid.equals(info.qid)) {
                    family.longitude = info.longitude;
                    family.latitude = info.latitude;
                    family.address = info.address;
                    family.lastUpdateTime = info.time;

                    // A state other than "1", "2" or "3" leaves currentState unchanged, although
                    // position, address and time are still overwritten.
                    if("2".equals(info.state)) {
                        family.currentState = 2;
                    } else if ("1".equals(info.state)) {
                        family.currentState = 1;
                    } else if ("3".equals(info.state)) {
                        family.currentState = 3;
                    }
                    break;
                }
            }
        }
        Collections.sort(mFamilyList);
        notifyDataSetChanged();

        // Persists the whole re-sorted list after the UI has been notified.
        GreenDaoHelper.getIns().createFamilyUsersList(mFamilyList);
    }


    /**
     * cmdType "1" maps to remindType 101 and "2" to 100. Any other cmdType keeps the previous
     * remindType but still updates the time and re-sorts.
     */
    public synchronized void remindLocation(String qid, String cmdType, long time) {
        for (Family family : mFamilyList) {
            if (family.familyqid.equals(qid)) {
                if ("1".equals(cmdType)) {
                    family.remindType = 101;
                } else if ("2".equals(cmdType)) {
                    family.remindType = 100;
                }

                family.lastUpdateTime = time;
                Collections.sort(mFamilyList);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * stateCode is stored as is. Binding only renders states 0 to 3.
     */
    public synchronized void stateChanged(String qid, int stateCode, long time) {
        for (Family family : mFamilyList) {
            if (family.familyqid.equals(qid)) {
                family.currentState = stateCode;
                family.lastUpdateTime = time;
                Collections.sort(mFamilyList);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public synchronized void locationChanged(String qid, String address, long time) {
        for (Family family : mFamilyList) {
            if (family.familyqid.equals(qid)) {
                family.address = address;
                family.lastUpdateTime = time;
                Collections.sort(mFamilyList);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Recomputes all unread badges from the stored unread messages for the current account.
     */
    public synchronized void checkUnreadMsg() {
        List<ChatRecord> allUnreadList = GreenDaoHelper.getIns().getAllUnreadMessage(AccountUtil.getQid());
        if (allUnreadList.size() > 0) {
            for (Family family : mFamilyList) {
                family.numberOfNewMsg = 0;
            }
            // Each record counts toward the first family whose familyqid matches fromqid. Records
            // from unknown senders add nothing.
            for (ChatRecord record : allUnreadList) {
                for (Family family : mFamilyList) {
                    if (family.familyqid.equals(record.fromqid)) {
                        family.numberOfNewMsg ++;
                        break;
                    }
                }
            }

        } else if(allUnreadList.size() == 0) {
            for (Family family : mFamilyList) {
                family.numberOfNewMsg = 0;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Returns "HH:mm" for today, the "yesterday" label for the previous 86,400,000 ms, and "MM-dd"
     * for anything older. It uses the default time zone. Example: at 15:00, a time of 09:30 today
     * gives "09:30", 23:00 yesterday gives the label, and two days ago gives its month-day.
     */
    private String getFormattedTime(long time) {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long todayBegin = calendar.getTimeInMillis(); // 0点的时间

        if (time >= todayBegin) {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            return format.format(new Date(time));
        } else if (time >= (todayBegin - 24 * 3600 * 1000L)) {
            return "昨天";
        } else {
            SimpleDateFormat format = new SimpleDateFormat("MM-dd");
            return format.format(new Date(time));
        }
    }

    /**
     * Increments only the first matching family and does not re-sort.
     */
    public synchronized void newUnreadMsg(String qid) {
        for (Family family : mFamilyList) {
            if (family.familyqid.equals(qid)) {
                family.numberOfNewMsg ++;
                notifyDataSetChanged();
                break;
            }
        }
    }


}
