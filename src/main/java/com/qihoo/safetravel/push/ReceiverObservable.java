package com.qihoo.safetravel.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

/**
 * 按 Intent Action 将广播分发给对应观察者
 */
public class ReceiverObservable {
    private static final String TAG = ReceiverObservable.class.getSimpleName();
    private static ReceiverObservable mInstanceObserver = null;
    private final Context mContext;
    // action - observable
    private HashMap<String, ComRecObservable> mActionObs;
    private CommonReceiver mCommonReceiver;
    // actions the receiver is registered for; it keeps them after their last observer leaves
    private final HashSet<String> mRegisteredActions = new HashSet<String>();

    /**
     * 创建或获取实例对内内部资源初始化
     *
     * @param context 上下文参数
     * @return 一个实例
     */
    public static ReceiverObservable getReceiverObservable(Context context) {
        // Only the first caller's context is used. The instance is discarded once the last action
        // loses its observers, and the next call creates a fresh one.
        if (mInstanceObserver == null) {
            synchronized (ReceiverObservable.class) {
                if (mInstanceObserver == null) {
                    mInstanceObserver = new ReceiverObservable(context);
                }
            }
        }
        return mInstanceObserver;
    }

    /**
     * 构造一个共用的 BroadcastReceiver 监听器， 对内部资源初始化
     *
     * @param context  上下文参数，内部使用其 Application 上下文
     */
    private ReceiverObservable(Context context) {
        // The application context keeps the singleton from holding an activity.
        mContext = context.getApplicationContext();
        mCommonReceiver = new CommonReceiver();
        mActionObs = new HashMap<String, ComRecObservable>(3);

    }

    /**
     * 用户层观察者提交动作监听标识，建立监听关系，只有当接收到对应的 Intent Action 才去通知对应的观察者
     *
     * @param action   Intent Action 标识
     * @param observer 观察者
     */
    public synchronized void addObserver(String action, Observer observer) {
        // Each action registers the shared receiver only once. Later observers of the same action
        // just join its observable.
        if (mActionObs.containsKey(action)) {
            // 对于对应action已经添加过
            ComRecObservable comOb = mActionObs.get(action);
            comOb.addObserver(observer);
        } else {
            IntentFilter comFilter = new IntentFilter(action);
            // Priority only affects ordered broadcasts.
            comFilter.setPriority(Integer.MAX_VALUE);
            // Only broadcasts sent with the package's IPC_BROADCAST permission are delivered,
            // matching QPushHandlerService.onReceived.
            if (mRegisteredActions.add(action)) {
                mContext.registerReceiver(mCommonReceiver, comFilter, "" + mContext.getPackageName() + ".permissions.IPC_BROADCAST", null);
            }

            ComRecObservable comOb = new ComRecObservable(action);
            comOb.addObserver(observer);
            // 新建的一定不存在，不存在要put ，存在理论上也不应该重复注册
            mActionObs.put(action, comOb);
        }
    }

    /**
     * 用户层观察者提交动作监听标识，建立监听关系，只有当接收到对应的 Intent Action 才去通知对应的观察者
     *
     * @param action   Intent Action 标识
     * @param observer 观察者
     * @param scheme   前缀
     */
    public synchronized void addObserver(String action, Observer observer, String scheme) {
        if (mActionObs.containsKey(action)) {
            // 对于对应action已经添加过
            ComRecObservable comOb = mActionObs.get(action);
            comOb.addObserver(observer);
        } else {
            IntentFilter comFilter = new IntentFilter(action);
            comFilter.setPriority(Integer.MAX_VALUE);
            comFilter.addDataScheme(scheme);
            // This variant registers without a permission.
            if (mRegisteredActions.add(action)) {
                mContext.registerReceiver(mCommonReceiver, comFilter);
            }
            ComRecObservable comOb = new ComRecObservable(action);
            comOb.addObserver(observer);
            // 新建的一定不存在，不存在要put ，存在理论上也不应该重复注册
            mActionObs.put(action, comOb);
        }
    }

    /**
     * 移除对应 Action 的观察者
     *
     * @param action   对应的 Action
     * @param observer 观察者
     */
    public synchronized void removeObserver(String action, Observer observer) {
        ComRecObservable comRecObservable = mActionObs.get(action);
        if (comRecObservable != null) {
            comRecObservable.deleteObserver(observer);
        }

        // 不存在任何外部的观察者，则直接注销接收器
        if (mActionObs.size() == 0) {
            if (mCommonReceiver != null) {
                mContext.unregisterReceiver(mCommonReceiver);
                mCommonReceiver = null;
            }
            mActionObs = null;
            mInstanceObserver = null;
        }
    }

    /**
     * 用于存储观察者的对象，用于代理被观察者
     */
    public class ComRecObservable extends Observable {
        public String mAction;

        public ComRecObservable(String action) {
            mAction = action;

        }

        /**
         * Equality and hash depend only on the action.
         */
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (o instanceof ComRecObservable) {
                if (o == this || ((ComRecObservable) o).mAction.equals(mAction)) {
                    return true;
                }
            }
            return false;
        }

        public int hashCode() {
            return mAction.hashCode();
        }

        public void clearChanged() {
            super.clearChanged();
        }

        public void notifyObservers(Object arg) {
            super.notifyObservers(arg);
        }

        public void setChanged() {
            super.setChanged();
        }

        public void addObserver(Observer observer) {
            super.addObserver(observer);
        }

        /**
         * Dropping the last observer removes the action from the map. The receiver stays
         * registered for that action's filter, so such broadcasts find no entry and are ignored,
         * and a later observer of the action does not register it a second time.
         */
        public synchronized void deleteObserver(Observer observer) {
            super.deleteObserver(observer);
            if (countObservers() == 0) {
                mActionObs.remove(mAction);
            }
        }
    }

    /**
     * 截获广播并通知对应 Action 的观察者
     */
    private class CommonReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            ComRecObservable aFirst = mActionObs.get(action);
            if (aFirst != null) {
                // Observable.notifyObservers does nothing unless changed is set first.
                aFirst.setChanged();
                aFirst.notifyObservers(intent);
                aFirst.clearChanged();
            }
        }
    }

}
