/*
 * Shows a one-to-one chat with one family member, whose qid, name and avatar come from the
 * starting intent. History is read from the local GreenDao store, and outgoing text goes through
 * ChatPresenter. onCreate builds the views in initView, then loads the newest records in initData,
 * then subscribes to three push actions handled in update; onDetachedFromWindow reverses the
 * subscriptions and the show_chat_page broadcast. A sent message appears at once with isSend 2 and
 * is later marked 1 or 0 and stored; tapping one marked 0 opens the resend panel. The input area
 * switches among keyboard, emoji pager and quick-reply list through refreshInputView, which
 * records the current choice in mInputMode.
 */
package com.qihoo.safetravel.avtivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.qihoo.magic.R;
import com.qihoo.magic.account.AccountUtil;
import com.qihoo.magic.logcat.LogUtils;
import com.qihoo.safetravel.bean.QuickReply;
import com.qihoo.safetravel.greendao.ChatRecord;
import com.qihoo.safetravel.greendao.Family;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.net.bean.SendMsgBean;
import com.qihoo.safetravel.net.callbacks.ActionCallback;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.RequestFailure;
import com.qihoo.safetravel.notification.NotificationCenter;
import com.qihoo.safetravel.presenter.ChatPresenter;
import com.qihoo.safetravel.push.PushImMessageHelper;
import com.qihoo.safetravel.push.QPushHandlerService;
import com.qihoo.safetravel.push.ReceiverObservable;
import com.qihoo.safetravel.report.QdasReport;
import com.qihoo.safetravel.view.ChatListAdapter;
import com.qihoo.safetravel.view.IndicatorView;
import com.qihoo.safetravel.view.KeyboardResizeLayout;
import com.qihoo.safetravel.view.QuickReplyListAdapter;
import com.qihoo.safetravel.view.ResendPanel;
import com.qihoo.safetravel.view.emoji.EmojiEditText;
import com.qihoo.safetravel.view.emoji.EmojiGridFragment;
import com.qihoo.safetravel.view.emoji.EmojiPagerAdapter;
import com.qihoo.safetravel.view.pullrefreshview.PullToRefreshBase;
import com.qihoo.safetravel.view.pullrefreshview.PullToRefreshListView;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * The OnRefreshListener2 methods implemented on the activity itself are empty; pull-down loading
 * is wired through the anonymous listener set in initView, and push intents arrive through the
 * Observer method update.
 */
public class ChatActivity extends BaseFragmentActivity implements View.OnClickListener, View.OnTouchListener,
		KeyboardResizeLayout.OnResizeListener, PullToRefreshBase.OnRefreshListener2, Observer {

	public ChatPresenter chatPresenter;
	private Family family;
	/**
	 * This is the list handed to the adapter in initData, kept oldest first; getChatRecordOld
	 * reads its first element as the oldest loaded message to page further back.
	 */
	private ArrayList<ChatRecord> chatRecords = new ArrayList<>();

	private KeyboardResizeLayout mRootView;
	private PullToRefreshListView mPushListView;
	private ListView mListview;
	private ChatListAdapter mAdapterChat;
	private EmojiEditText mEditTextInput;
	private ViewPager mViewPagerEmoji;
	private EmojiPagerAdapter mEmojiAdapter;
	private IndicatorView mIndicatorView;
	private ImageView mBtnSend;
	private View mBtnEmoji;
	private ImageView mBtnQuickReply;
	private View mBtnKeyBoard;
	private View mLayoutEmoji;
	private View mLayoutQuickReply;
	private String friendsName;
	private String friendsAvatar;
	private String friendqid;

	/**
	 * mInputMode starts at INPUT_MODE_NONE, so the first touch on the text field always switches
	 * to keyboard mode.
	 */
	private static final int INPUT_MODE_NONE = 1;
	private static final int INPUT_MODE_EMOJI = 2;
	private static final int INPUT_MODE_KEYBOARD = 3;
	private static final int INPUT_MODE_QUICK_REPLY = 4;
	private QuickReplyListAdapter mQuickReplayAdapter;
	private int mInputMode = INPUT_MODE_NONE;
	private ViewStub resendViewStub;
    public ResendPanel resendPanel;

    public static String TAG="ChatActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_layout);
		initView();
		initData();

		// Each of these three registrations is matched by a removeObserver call in
		// onDetachedFromWindow.
		ReceiverObservable.getReceiverObservable(this)
				.addObserver("safe_trip_push_type_3", this);
		ReceiverObservable.getReceiverObservable(this)
				.addObserver("safe_trip_push_type_5", this);
		ReceiverObservable.getReceiverObservable(this)
				.addObserver("safe_trip_push_type_6", this);

		// Tells listeners that the chat page is showing; the matching false value is broadcast on
		// detach.
		changeShowState(true);

		GreenDaoHelper.getIns().updateMessageRead(friendqid);

		removeNotify();
	}

	private void removeNotify() {
		// A missing extra reads as 0, so the push notification for this family is cancelled unless
		// the chat was opened with entryType 1.
		int nType = this.getIntent().getIntExtra("entryType", 0);
		if (nType != 1) {
			int notifyId = QPushHandlerService.createNotifyId(family);
			NotificationCenter.getInstance().removeNotify(notifyId);
		}
	}

	public void initView() {

		// Without extras friendqid stays null, and the family lookup below is skipped, leaving
		// family null.
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			friendqid = bundle.getString("qid");
			friendsName = bundle.getString("name");
			friendsAvatar = bundle.getString("avatar");
		}

		if (friendqid != null && !TextUtils.isEmpty(friendqid)) {
			family = GreenDaoHelper.getIns().getFamily(friendqid);
		}

		if (!TextUtils.isEmpty(friendqid))
			GreenDaoHelper.getIns().updateMessageRead(friendqid);

		mRootView = (KeyboardResizeLayout) findViewById(R.id.root_view);
		mAdapterChat = new ChatListAdapter(this, AccountUtil.getQid(),
				friendqid, friendsAvatar, AccountUtil.getIcon());
		mPushListView = (PullToRefreshListView) findViewById(R.id.newchat_pullToRefresh_list);
		// Pull-down paging starts enabled; getChatRecordOld and noMoreChatRecord turn it off once
		// fewer than 10 older records come back.
		mPushListView.setPullToRefreshEnabled(true);
		mPushListView.setIfHasMore(true);

		mListview = mPushListView.getRefreshableView();
		mEditTextInput = (EmojiEditText) findViewById(R.id.comment_input);
		mViewPagerEmoji = (ViewPager) findViewById(R.id.emojis_pager);
		mIndicatorView = (IndicatorView) findViewById(R.id.indicator_view);
		mBtnSend = (ImageView) findViewById(R.id.tv_commit_bottom);

		resendViewStub = (ViewStub)findViewById(R.id.newchat_include_resend_viewstub);

		mEditTextInput.setLongClickable(true);
		mBtnSend.setOnClickListener(this);
		mEditTextInput.setOnTouchListener(this);
		mEmojiAdapter = new EmojiPagerAdapter(getSupportFragmentManager(),
				EmojiGridFragment.getEmojiFragments(this, false, mEditTextInput));
		mViewPagerEmoji.setAdapter(mEmojiAdapter);
		mBtnEmoji = findViewById(R.id.emoji_sina);
		mBtnQuickReply = (ImageView) findViewById(R.id.iv_keyboard_and_quick_reply);
		mBtnKeyBoard = findViewById(R.id.emoji_keyboard_right);
		mLayoutEmoji = findViewById(R.id.newchat_include_emoji);
		mLayoutQuickReply = findViewById(R.id.newchat_include_quick_reply);

		// Choosing a quick reply switches to keyboard mode, puts the reply text in the field with
		// the cursor at its end, and thereby fires the TextWatcher that enables the send button.
		mQuickReplayAdapter = new QuickReplyListAdapter(
				this, new QuickReplyListAdapter.Callback() {

			@Override
			public void onReplyClick(QuickReply qr) {
				refreshInputView(INPUT_MODE_KEYBOARD);
				mEditTextInput.setText(qr.content);
				mEditTextInput.setSelection(qr.content.length());
			}
		});

		((RecyclerView) mLayoutQuickReply.findViewById(R.id.rcv_quick_reply_list))
				.setLayoutManager(new LinearLayoutManager(this));
		((RecyclerView) mLayoutQuickReply.findViewById(R.id.rcv_quick_reply_list))
				.setAdapter(mQuickReplayAdapter);

		mBtnEmoji.setOnClickListener(this);
		mBtnQuickReply.setOnClickListener(this);
		mBtnKeyBoard.setOnClickListener(this);

		chatPresenter = new ChatPresenter();
		resendPanel = new ResendPanel(resendViewStub,chatPresenter);

		mViewPagerEmoji
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int page) {
						mIndicatorView.setIndicator(4,
								page);
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}
				});
		// Shows the indicator for the first emoji page before the user swipes.
		mIndicatorView.setIndicator(4, 0);

		mEditTextInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The send button's state is recomputed after every edit, including programmatic
				// ones such as clearing the field after sending.
				checkCanSend();
			}

		});

		mPushListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh() {
				// Pulling down loads the page of messages older than the first one shown.
				getChatRecordOld();
			}

			@Override
			public void onPullUpToRefresh() {

			}
		});

		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				final ChatRecord chatRecord = mAdapterChat.getItem(position);

				// Only records whose isSend is 0, meaning a failed send, open the resend panel. On
				// success the record is removed from its tapped position and appended at the end,
				// so a failed message at position 3 of 8 moves to position 7, the bottom.
				if(chatRecord.isSend == 0) {
					resendPanel.showResendMessage(chatRecord, new ActionCallback() {
						@Override
						public void onFinish(boolean isSuccess) {
							if (isSuccess) {
								mAdapterChat.getDataList().remove(position);
								mAdapterChat.addDataItem(chatRecord);
								mAdapterChat.notifyDataSetChanged();
							}
						}
					});
				}
			}
		});
	}


	/**
	 * This checks the raw length, so whitespace alone enables the button; sendMsg trims and
	 * ignores such input.
	 */
	public void checkCanSend(){
		if(mEditTextInput.getText().length()>0){
			mBtnSend.setClickable(true);
			mBtnSend.setBackgroundResource(R.drawable.can_send);
		}else{
			mBtnSend.setClickable(false);
			mBtnSend.setBackgroundResource(R.drawable.cannot_send);
		}
	}


	public void initData() {

		// The page size is the number of messages shown when the chat was last detached, as saved
		// by onDetachedFromWindow, so closing with 25 shown makes the next open load 25; a value
		// of 0 or less falls back to 10.
		int count = Pref.getInt("chat_count",10);

		if(count <=0){
			count = 10;
		}
		// Fetches up to count records for this friend older than now; the loop below reverses
		// their order before display.
		List<ChatRecord> chatRecords = GreenDaoHelper.getIns().
				getChatListByQidAndTimeDes(friendqid, System.currentTimeMillis(), count);

		if (chatRecords!=null||chatRecords.size() > 0) {
			ArrayList<ChatRecord> records = new ArrayList<>();
			for (int a = chatRecords.size()-1; a>=0; a--) {
				records.add(chatRecords.get(a));
			}
			this.chatRecords.addAll(records);
			mAdapterChat.setDataList(this.chatRecords);
			mListview.setAdapter(mAdapterChat);
			// Selecting the last index opens the list scrolled to the bottom row.
			if (records!=null&&records.size() > 0)
				mListview.setSelection(records.size() -1);
		}
	}


	public void getChatRecordOld() {
		try {
			if (chatRecords!=null&&chatRecords.size() > 0) {
				long first;
				// The oldest loaded message's sendTime, lowered by one, bounds the query so that
				// message itself is not asked for again; a first sendTime of 5000 queries from
				// 4999 back.
				first = chatRecords.get(0).sendTime;
				// 通过第一条消息的发送时间拿后10条
				List<ChatRecord> chatRecords = GreenDaoHelper.getIns().
						getChatListByQidAndTimeDes(friendqid, first - 1,10);

				ArrayList<ChatRecord> records = new ArrayList<>();
				for (int a = chatRecords.size()-1; a>=0; a--) {
					records.add(chatRecords.get(a));
				}
				// The older records go in front of the current rows, and OnRefreshComplete ends
				// the pull-down state.
				mAdapterChat.addDataListOnHead(records);
				mPushListView.OnRefreshComplete();

				// A short page means the store has nothing older, so further pulls are disabled; 4
				// returned records disable it, 10 keep it enabled.
				if(records.size()<10){
					mPushListView.setPullToRefreshEnabled(false);

				}
				// With n records prepended, position n is the message that was at the top before,
				// so the view stays on it instead of jumping.
				if (records!=null&&records.size() > 0)
					mListview.setSelection(records.size());
			} else {
				// Nothing is loaded yet, so there is no time bound to page from.
				noMoreChatRecord();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void changeShowState(boolean isShowChatPgae) {
		Intent intent = new Intent("show_chat_page");
		intent.putExtra("show_chat_page_state", isShowChatPgae);
		sendBroadcast(intent);
	}

	public void noMoreChatRecord() {
		mPushListView.OnRefreshComplete();

		// Paging is disabled when the adapter has no list or holds fewer than 10 rows.
		if(mAdapterChat.getDataList() == null || mAdapterChat.getDataList().size() <10)
			mPushListView.setPullToRefreshEnabled(false);
	}

	/**
	 * Starts NewChatActivity with the qid under family_qid plus the name and avatar extras.
	 */
	public static void gotoChatActiity(String mQid, String name, String avatar,
									   Context context) {
		Intent intent = new Intent(context, NewChatActivity.class);
		intent.putExtra("family_qid", mQid);
		intent.putExtra("name", name);
		intent.putExtra("avatar", avatar);
		context.startActivity(intent);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.comment_input:
			// The first tap while not in keyboard mode switches to keyboard and consumes the
			// touch. Later taps fall through to the field and scroll to the bottom if the last row
			// is off screen.
			if (event.getAction() == MotionEvent.ACTION_DOWN
					&& mInputMode != INPUT_MODE_KEYBOARD) {
				refreshInputView(INPUT_MODE_KEYBOARD);
				return true;
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN
					&& mListview.getLastVisiblePosition() != mAdapterChat.getCount() - 1) {
				smoothScrollToEnd();
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void OnResize(int h) {
	}

	@Override
	public void onPullDownToRefresh() { }

	@Override
	public void onPullUpToRefresh() { }

	@Override
	public void onClick(View v) {
		if (null != v) {
			switch (v.getId()) {
                case R.id.iv_keyboard_and_quick_reply:
                    // The quick-reply button toggles between the quick-reply list and the
                    // keyboard.
                    if (mInputMode == INPUT_MODE_QUICK_REPLY) {
                        refreshInputView(INPUT_MODE_KEYBOARD);
                    } else {
                        refreshInputView(INPUT_MODE_QUICK_REPLY);
                    }
                    break;
                case R.id.emoji_sina: //点击表情
                    refreshInputView(INPUT_MODE_EMOJI);
                    break;
                case R.id.emoji_keyboard_right: //点击键盘
                    refreshInputView(INPUT_MODE_KEYBOARD);
                    break;
                case R.id.tv_commit_bottom: //点击发送
                    // A page-view report is sent on every tap of send, before sendMsg checks
                    // whether there is any text.
                    QdasReport.reportPV("10000058");
                    sendMsg();
                    break;
                default: break;
			}
		}
	}

	public void sendMsg() {
		// Input that is empty after trimming sends nothing and leaves the field as it is.
		String textInput = mEditTextInput.getText().toString().trim();
		if (!TextUtils.isEmpty(textInput)) {
			final ChatRecord chatRecord = new ChatRecord(textInput, friendqid, friendsName);
			// isSend 2 marks a message in flight; it is added to the adapter before the request so
			// it shows immediately.
			chatRecord.isSend=2;
			mAdapterChat.addDataItem(chatRecord);

			chatPresenter.sendMessage(textInput, friendqid, new HttpCallback<SendMsgBean>() {
				@Override
				public void onResponse(SendMsgBean response, String errMsg, int errCode) {
					// Only errCode 65532 is handled as a rejection: the message is marked failed,
					// stored, and the is_not_our_family toast is shown. Every other errCode goes
					// to the delivered branch.
					if (errCode == 65532) {
						chatRecord.isSend = 0;
						mAdapterChat.notifyDataSetChanged();
						GreenDaoHelper.getIns().addChatMessage(chatRecord);
						Toast.makeText(ChatActivity.this, R.string.is_not_our_family,
                                Toast.LENGTH_LONG).show();
					} else {
						chatRecord.isSend = 1;
						// The stored copy is removed before sendTime is replaced with the server's
						// createTime, and the record is then added again with the new time.
						GreenDaoHelper.getIns().removeChatMessage(chatRecord);
						chatRecord.sendTime = response.createTime;
						mAdapterChat.notifyDataSetChanged();
						GreenDaoHelper.getIns().addChatMessage(chatRecord);
					}
				}

				@Override
				public void onFailure(RequestFailure failCode, Exception ex) {
					// A network failure marks the record 0 and stores it, so tapping it later
					// opens the resend panel.
					chatRecord.isSend = 0;
					mAdapterChat.notifyDataSetChanged();
					GreenDaoHelper.getIns().addChatMessage(chatRecord);
					Toast.makeText(ChatActivity.this, R.string.send_chat_error,
                            Toast.LENGTH_LONG).show();
				}
			});
			// The field is cleared as soon as the request is issued, without waiting for its
			// response.
			mEditTextInput.setText("");
		}

	}

	/**
	 * Emoji and quick-reply modes close the soft keyboard; keyboard mode opens it on the text
	 * field. Each mode shows one panel, swaps the emoji and keyboard buttons, and scrolls to the
	 * bottom. Any other value changes no views but is still stored in mInputMode.
	 */
	private void refreshInputView(int mode) {
		switch (mode) {
            case INPUT_MODE_EMOJI:
                mRootView.closeInputView();
                mBtnEmoji.setVisibility(View.GONE);
                mBtnKeyBoard.setVisibility(View.VISIBLE);
                mLayoutEmoji.setVisibility(View.VISIBLE);
                mLayoutQuickReply.setVisibility(View.GONE);
                mBtnQuickReply.setImageResource(R.drawable.icon_quick_reply);
                smoothScrollToEnd();
                break;
            case INPUT_MODE_KEYBOARD:
                mRootView.showInputView(mEditTextInput);
                mBtnEmoji.setVisibility(View.VISIBLE);
                mLayoutEmoji.setVisibility(View.GONE);
                mBtnKeyBoard.setVisibility(View.GONE);
                mLayoutQuickReply.setVisibility(View.GONE);
                mBtnQuickReply.setImageResource(R.drawable.icon_quick_reply);
                smoothScrollToEnd();
                break;
            case INPUT_MODE_QUICK_REPLY:
                mRootView.closeInputView();
                mBtnEmoji.setVisibility(View.VISIBLE);
                mLayoutEmoji.setVisibility(View.GONE);
                mBtnKeyBoard.setVisibility(View.GONE);
                mLayoutQuickReply.setVisibility(View.VISIBLE);
                mBtnQuickReply.setImageResource(R.drawable.icon_keyboard);
                smoothScrollToEnd();
                break;
            default:
                break;
		}
		mInputMode = mode;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		changeShowState(false);
		ReceiverObservable.getReceiverObservable(this)
				.removeObserver("safe_trip_push_type_3", this);
		ReceiverObservable.getReceiverObservable(this)
				.removeObserver("safe_trip_push_type_5", this);
		ReceiverObservable.getReceiverObservable(this)
				.removeObserver("safe_trip_push_type_6", this);

		// Saves the number of shown messages as the next initial page size, but only when at least
		// one is shown, so an empty chat keeps the earlier value.
		if(mAdapterChat.getDataList() != null&&mAdapterChat.getDataList().size()>=1){
			Pref.setInt("chat_count",mAdapterChat.getDataList().size());
		}
	}

	/**
	 * Selecting the count, one past the last index, jumps near the bottom first; the smooth scroll
	 * then settles on the end.
	 */
	private void smoothScrollToEnd() {
		int count = mAdapterChat.getCount();
		mListview.setSelection(count > 0 ? count : 0);
		mListview.smoothScrollToPosition(mAdapterChat.getCount());
	}

	@Override
	public void update(Observable observable, Object data) {
		// Push type 3 carries a chat message, which is shown and stored only when it comes from
		// the current friend. Types 5 and 6 are always stored as reminder records and shown only
		// when their qid matches. A JSON parse failure for types 5 or 6 is printed and that push
		// is dropped.
		if (data!=null&&data instanceof Intent) {
			Intent intent = (Intent) data;
			String action = intent.getAction();
			String json = intent.getStringExtra("safe_trip_push_content");
			LogUtils.p(TAG,"json");

			if (action.equals("safe_trip_push_type_3")) {
				ChatRecord chatRecord = PushImMessageHelper.getMessageFromPush(json);
				// Incoming records are flagged unread before they are shown or stored.
				chatRecord.isUnRead = 1;
				if (chatRecord.fromqid.equals(friendqid)) {
					LogUtils.p(TAG,"获取聊天消息");
					mAdapterChat.addDataItem(chatRecord);
					GreenDaoHelper.getIns().addChatMessage(chatRecord);
				}
			} else if (action.equals("safe_trip_push_type_5")) {
				try {
					JSONObject jsonObject = new JSONObject(json);
					String qid = jsonObject.getString("qid");
					String offlinetime = jsonObject.getString("time");
					String reminderTypeStr = jsonObject
							.getString("remindtype");
					Family family = GreenDaoHelper.getIns().getFamily(qid);

					ChatRecord chatRecord = QPushHandlerService
							.createPushChat(qid, reminderTypeStr, offlinetime,
									family);
					chatRecord.isUnRead = 1;
					GreenDaoHelper.getIns().addChatMessage(chatRecord);

					if (qid.equals(friendqid)) {
						mAdapterChat.addDataItem(chatRecord);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("safe_trip_push_type_6".equals(action)) {
				try {
					JSONObject jsonObject = new JSONObject(json);
					String qid = jsonObject.getString("qid");
					long time = jsonObject.getLong("time");
					Family family = GreenDaoHelper.getIns().getFamily(qid);

					ChatRecord chatRecord = QPushHandlerService.createPushChat(qid,
							"3", time + "", family);
					chatRecord.isUnRead = 1;
					GreenDaoHelper.getIns().addChatMessage(chatRecord);

					if (qid.equals(friendqid)) {
						mAdapterChat.addDataItem(chatRecord);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the soft keyboard before finishing and consumes the key; every other key
			// goes to the default handling.
			mRootView.closeInputView();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
