/*
 * Shows the stored messages in a list and marks them read on exit. The adapter supplies the items,
 * and onCreate shows the empty-state text when the adapter has none. When the page is destroyed,
 * every stored message is marked read and the list is saved back through MessageCenterModel.
 */
package com.qihoo.safetravel.avtivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.qihoo.magic.R;
import com.qihoo.magic.core.DockerActivity;
import com.qihoo.safetravel.bean.MessageItem;
import com.qihoo.safetravel.model.MessageCenterModel;
import com.qihoo.safetravel.view.MessageCenterListAdapter;

import java.util.List;

/**
 * 消息中心
 */
public class MessageCenterActivity extends DockerActivity implements View.OnClickListener {
  private static final String TAG = MessageCenterActivity.class.getSimpleName();

  private RecyclerView mMsgListView;
  private MessageCenterListAdapter mMsgListAdapter;
  private TextView emptyText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_message_center);
    setStatusBarColor(R.color.comm_3B414C);

    findViewById(R.id.iv_back).setOnClickListener(this);
    emptyText = (TextView) findViewById(R.id.tv_empty);
    mMsgListView = (RecyclerView) findViewById(R.id.rcv_message_list);
    mMsgListAdapter = new MessageCenterListAdapter(this);
    mMsgListView.setLayoutManager(new LinearLayoutManager(this));
    mMsgListView.setAdapter(mMsgListAdapter);
    // Checked only once at creation, so the empty text does not follow later changes to the
    // adapter.
    if (mMsgListAdapter.getItemCount() == 0) {
      emptyText.setVisibility(View.VISIBLE);
    } else {
      emptyText.setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.iv_back:
        finish();
        break;
    }
  }

  /**
   * 开启消息中心页
   */
  synchronized public static void start(Context context) {
    Intent intent = new Intent(context, MessageCenterActivity.class);
    context.startActivity(intent);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Rereads the stored list, marks each message read and writes it back, so leaving the page
    // clears the unread state of everything stored.
    List<MessageItem> msgList = MessageCenterModel.readMsgList();
    for (MessageItem msg : msgList) {
      msg.isRead = true;
    }
    MessageCenterModel.saveMsgList(msgList);
  }
}
