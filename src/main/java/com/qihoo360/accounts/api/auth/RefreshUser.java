/*
 * Re-reads the signed-in user's profile through the CommonAccount.getUserInfo RPC, sending the
 * caller's q and t as cookies, and reports a refreshed UserTokenInfo. Public overloads fill in
 * head type "s" and a default field list, or join a Set of fields into a comma list. All of them
 * end in the private six-argument refresh. Values given to setSsoTag and setGetUserInfoScene stay
 * on the instance and are added to every later request, so they must be set before refresh is
 * called. The response callback splits results into invalid-token, error and success routes on the
 * listener.
 */
package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo360.accounts.api.auth.i.IRefreshListener;
import com.qihoo360.accounts.api.auth.model.UserTokenInfo;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.api.auth.p.UserCenterRpc;
import com.qihoo360.accounts.api.auth.p.model.UserJsonInfo;
import com.qihoo360.accounts.api.http.HttpRequestException;
import com.qihoo360.accounts.api.http.p.AsyncStringPostRequestWrapper;
import com.qihoo360.accounts.api.util.NetCheckUtil;

import java.util.Set;

/**
 * 刷新用户Token信息<br/>
 *
 */
@SuppressWarnings({"JavaDoc"})
public class RefreshUser {

    private static final String TAG = "ACCOUNT.RefreshUser";
    private final Context mContext;
    private final IRefreshListener mListener;
    private final ClientAuthKey mAuthKey;
    // Both are optional; null or empty leaves the matching parameter out of the request.
    private String mSsoTag = null;
    private String mGetUserInfoScene = null;

    /**
     * @param context  Context
     * @param authKey  客户端身份识别
     * @param listener
     */
    public RefreshUser(final Context context, final ClientAuthKey authKey, final IRefreshListener listener) {
        mContext = context;
        mAuthKey = authKey;
        mListener = listener;
    }

    public void setSsoTag(String tag) {
        mSsoTag = tag;
    }

    public void setGetUserInfoScene(String scene) {
        mGetUserInfoScene = scene;
    }

    @Deprecated
    public final void refresh(final String qid, final String q, final String t, final Set<String> fields, final String headType) {
        refresh(qid, q, t, fields, headType, true);
    }

    @Deprecated
    private final void refresh(final String qid, final String q, final String t, final Set<String> fields, final String headType,
                          final boolean requireAccount) {
        // The joined field string moves after headType here to match the private overload's
        // argument order.
        refresh(qid, q, t, headType, fields(fields), requireAccount);
    }

    public final void refresh(final String qid, final String q, final String t) {
        // Defaults to head type "s" and six profile fields when the caller names neither.
        refresh(qid, q, t, "s", "qid,username,nickname,loginemail,head_pic,mobile");
    }

    public final void refresh(final String qid, final String q, final String t, final String headType) {
        refresh(qid, q, t, headType, "qid,username,nickname,loginemail,head_pic,mobile");
    }

    public final void refresh(final String qid, final String q, final String t, final String headType,
                       final String fields) {
        refresh(qid, q, t, headType, fields, true);
    }

    private void refresh(final String qid, final String localQ, final String localT, final String headType, final String fields,
                               final boolean requireAccount) {
        // Trimming runs before any check, so a null qid throws NullPointerException without any
        // listener call.
        final String trimmedQid = qid.trim();

        if (!NetCheckUtil.isNetworkAvailable(mContext)) {
            mListener.onRefreshError(10001,
                    20100, null);
            return;
        }

        // Every public path passes requireAccount as true, so a blank or whitespace-only qid
        // always stops here with 10002/20015.
        if (requireAccount && TextUtils.isEmpty(trimmedQid)) {
            mListener.onRefreshError(10002,
                    20015, null);
            return;

        }

        // localQ and localT go out as the request's cookie pair rather than as parameters.
        UserCenterRpc rpc = new UserCenterRpc(mContext, mAuthKey, "CommonAccount.getUserInfo")
                .params("head_type", headType)
                .params("fields", fields)
                .cookie(localQ, localT);

        if (!TextUtils.isEmpty(mSsoTag)) {
            rpc.params("sso_tag", mSsoTag);
        }

        if (!TextUtils.isEmpty(mGetUserInfoScene)) {
            rpc.params("scene", mGetUserInfoScene);
        }


        AsyncStringPostRequestWrapper wrapper = new AsyncStringPostRequestWrapper(mContext, rpc) {

            @Override
            protected void dataArrival(final String data) {
                UserJsonInfo userJsonInfo = new UserJsonInfo();
                // A body that does not parse and a nonzero errno both land here; a null or empty
                // server message is passed on as null.
                if (!userJsonInfo.from(data) || userJsonInfo.errno != 0) {
                    String errmsg = null;
                    // Errno 1042 goes to the listener once, through the three-argument onInvalidQT.
                    if (userJsonInfo != null && userJsonInfo.errno == 1042) {
                        if (userJsonInfo != null && !TextUtils.isEmpty(userJsonInfo.errmsg)) {
                            errmsg = userJsonInfo.errmsg;
                        }
                        mListener.onInvalidQT(10000,
                                userJsonInfo.errno, errmsg);

                    } else {
                        int errno = userJsonInfo != null ? userJsonInfo.errno : 0;
                        if (userJsonInfo != null && !TextUtils.isEmpty(userJsonInfo.errmsg)) {
                            errmsg = userJsonInfo.errmsg;
                        }
                        mListener.onRefreshError(10000,
                                errno, errmsg);
                    }
                    return;
                }

                // A reply with errno 0 but no qid still counts as failure, reported as
                // 10002/20002.
                if (TextUtils.isEmpty(userJsonInfo.qid)) {
                    mListener.onRefreshError(10002,
                            20002, null);
                    return;
                }

                if(!userJsonInfo.updateUserCookie(getCookie())) {
                    // no cookie in the response, keep the local q/t
                    userJsonInfo.q = localQ;
                    userJsonInfo.t = localT;
                }

                // The original, untrimmed qid is passed here, not trimmedQid.
                UserTokenInfo userTokenInfo = userJsonInfo.toUserTokenInfo(qid);

                mListener.onRefreshSuccess(userTokenInfo);
            }

            @Override
            public void exceptionCaught(Exception e) {
                // 20107 covers exceptions other than HttpRequestException, which supplies its own
                // code.
                int errno = 20107;

                if (e instanceof HttpRequestException) {
                    errno = ((HttpRequestException) e).getErrorCode();
                }

                mListener.onRefreshError(10001,
                        errno, e.getMessage());
            }

        };

        wrapper.execute();
    }

    // Joins the set with commas in its iteration order, for example {qid, mobile} giving
    // "qid,mobile"; a null or empty set yields an empty string, sent as an empty fields parameter.
    private String fields(final Set<String> fields) {
        String fieldString = "";

        if (fields != null && fields.size() > 0) {
            StringBuffer field = new StringBuffer();
            for (String temp : fields) {
                if (field.length() > 0) {
                    field.append(",");
                }
                field.append(temp);
            }
            fieldString = field.toString();
        }

        return fieldString;
    }


}
