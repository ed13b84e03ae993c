/*
 * Feeds a RecyclerView with quick-reply texts read from a JSON asset. The constructor loads the
 * whole list before any binding happens. Each row shows one reply's content. Tapping a row passes
 * the reply at that row's current adapter position to the optional callback.
 */
package com.qihoo.safetravel.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qihoo.magic.R;
import com.qihoo.safetravel.bean.QuickReply;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class QuickReplyListAdapter extends RecyclerView.Adapter<QuickReplyListAdapter.ViewHolder> {
    /**
     * Asset file name, resolved through the context's AssetManager.
     */
    private final String QUICK_REPLY_CONFIG = "quick_reply_list.json";
    private Context mContext;

    public interface Callback {
        void onReplyClick(QuickReply reply);
    }

    private List<QuickReply> mReplyList;
    private Callback mCallback;

    public QuickReplyListAdapter(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
        // Loading here, synchronously, means mReplyList is set before getItemCount or
        // onBindViewHolder can run.
        getQuickReplyList();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_quick_reply, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        QuickReply reply = mReplyList.get(position);
        holder.content.setText(reply.content);
    }

    @Override
    public int getItemCount() {
        return mReplyList.size();
    }

    /**
     * Reads the asset line by line and joins the lines without separators; for JSON this only
     * drops whitespace between tokens. Gson then parses the result as a List<QuickReply>, using a
     * TypeToken so the generic element type is kept.
     */
    private void getQuickReplyList() {
        try {
            InputStream is = mContext.getAssets().open(QUICK_REPLY_CONFIG);
            InputStreamReader inputStreamReader = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line = null;
            StringBuilder json = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
            Gson gson = new Gson();
            Type type = new TypeToken<List<QuickReply>>() {}.getType();
            mReplyList = gson.fromJson(json.toString(), type);
        } catch (IOException e) {
            // An IOException, such as a missing asset, leaves an empty list, so the adapter shows
            // zero rows.
            mReplyList = new ArrayList<>();
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView content;

        ViewHolder(View itemView) {
            super(itemView);
            content = (TextView) itemView.findViewById(R.id.tv_quick_reply_content);
            // The click listener is attached once per holder on the vw_root view, not on each
            // bind.
            itemView.findViewById(R.id.vw_root).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.vw_root: {
                    if (mCallback != null) {
                        // getAdapterPosition gives the row's current position at click time, which
                        // can differ from the position it was bound at.
                        mCallback.onReplyClick(mReplyList.get(getAdapterPosition()));
                    }
                    break;
                }
            }
        }
    }
}
