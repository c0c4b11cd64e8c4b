package com.belsano.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.NBUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SDK's own platform: settings from the server, the platform login behind the passport login,
 * payments, server/role and event reports, real-name holds, phone binding, the floating ball's
 * menu and red points, and the customer-service settings.
 */
public class NB {
    private static final String TAG = "NB";
    /**
     * One instance for the process. Its state outlives any one activity, and initBefore replaces
     * the activity.
     */
    private static NB sInstance;

    /**
     * A main-looper handler, so the online and check timers run on the same thread as the HTTP
     * answers.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Activity mActivity;
    private boolean mInited = false;
    private boolean mLogined = false;
    /**
     * Set by pay. Cleared by every pay result, by a failed order, by logout, or by setPaying.
     */
    private boolean mPaying = false;

    // sys-param
    private JSONObject mSys = new JSONObject();
    /**
     * mListData and mMenuUrls are filled together from the server's menu, so index i of one
     * matches index i of the other. Red-point and kefu indexes point at the same positions.
     */
    private List<PassportLeftPopupItemResp> mListData = new ArrayList<PassportLeftPopupItemResp>();
    private List<String> mMenuUrls = new ArrayList<String>();
    private int mLeftPopupClickI = 0;
    /**
     * Indexes of menu items with something unread. The ball's red point stays on while any remain.
     */
    private final Set<Integer> mRedItems = new HashSet<Integer>();
    private PassportLeftPopup mLeftPopup;

    // customer service
    private JSONObject mKefu = new JSONObject();

    // login
    private String mUid = "";
    private String mToken = "";
    private String mCPUid = "";
    /**
     * The login held back while the real-name dialog is open. loginInterception delivers it at
     * most once.
     */
    private Map<String, String> mPendingLogin;
    /**
     * Game checks in a row that got no usable answer.
     */
    private int mGameCheckFailed = 0;

    // payment
    private JSONObject mPendingOrder;

    // server and role
    private String mServerId = "";
    private String mServerName = "";
    private String mRoleId = "";
    private String mRoleName = "";
    private String mRoleLevel = "";
    private String mRoleCreateTime = "";

    private NB() {
    }

    public static synchronized NB getInstance() {
        if (sInstance == null) {
            sInstance = new NB();
        }
        return sInstance;
    }

    /* ------------------------------------ init ------------------------------------ */

    /**
     * Takes the platform settings from the server; 102 when they are in, 101 with the server's msg
     * when not.
     */
    public void initBefore(Activity activity, final NBResult nbResult) {
        // The activity is kept for dialogs, toasts and the ball. The HTTP client gets the
        // application context, which outlives it.
        mActivity = activity;
        NBHTTP.sContext = activity.getApplicationContext();
        NBLoading.getInstance().init(activity);
        // Settings come first. The game gets 102 only once they, and the menu built from them, are
        // in.
        post(ConstNB.API_HOST + ConstNB.API_SYS, new HashMap<String, String>(), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject data = result.optJSONObject("data");
                // With no data object the settings stay empty, so every getter falls back to its
                // default.
                mSys = data == null ? new JSONObject() : data;
                // New lists on each init, so a repeated init does not double the menu.
                mListData = new ArrayList<PassportLeftPopupItemResp>();
                mMenuUrls = new ArrayList<String>();
                JSONArray menu = mSys.optJSONArray("menu");
                for (int i = 0; menu != null && i < menu.length(); i++) {
                    JSONObject item = menu.optJSONObject(i);
                    // Each entry's name and icon make the menu item, and its url is kept at the
                    // same index.
                    mListData.add(new PassportLeftPopupItemResp(item.optString("name"), false, item.optString("icon")));
                    mMenuUrls.add(item.optString("url"));
                }
                // The device-start event is sent before 102, with whatever uid is held, which is
                // "" before any login.
                event(ConstNB.EVENT_DEVICE_START_URI, new HashMap<String, String>());
                nbResult.onResult(102, NBResult.DEFAULT_RESULT);
            }

            @Override
            public void onFailed(JSONObject result) {
                nbResult.onResult(101, message(result));
            }
        });
    }

    /**
     * Takes the customer-service settings and starts customer service; 100 when done, 101 when
     * the settings can't be had.
     */
    public void initAfter(final NBResult nbResult) {
        // Runs after initBefore, whose activity customer service is started on.
        post(PassportConst.SDK_HOST + PassportConst.GAME_KEFU, new HashMap<String, String>(), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject data = result.optJSONObject("data");
                mKefu = data == null ? new JSONObject() : data;
                // Customer service is switched on only when the server gives an appkey.
                PassportQiYu.getInstance().initKefu(mActivity, getKefuAppkey(), true, !getKefuAppkey().equals(""),
                        new PassportQiYu.Listener() {
                            @Override
                            public void qiYuCallback(int num) {
                                // kefu_i is -1 when the server names no kefu item. The range check
                                // keeps a missing or bad index off the list.
                                if (getKefuI() >= 0 && getKefuI() < mListData.size()) mListData.get(getKefuI()).setShowRedPoint(num > 0);
                                if (num > 0) {
                                    PassportFloatView.showRedPoint();
                                    if (mLeftPopup != null) mLeftPopup.showKefuRed();
                                } else {
                                    if (mLeftPopup != null) mLeftPopup.hideKefuRed();
                                    // The ball's red point is cleared only when no menu item still
                                    // has an unread mark.
                                    if (mRedItems.isEmpty()) PassportFloatView.hideRedPoint();
                                }
                            }
                        });
                // Set only here, so isInited stays false until both init steps have succeeded.
                mInited = true;
                nbResult.onResult(100, NBResult.DEFAULT_RESULT);
            }

            @Override
            public void onFailed(JSONObject result) {
                nbResult.onResult(101, message(result));
            }
        });
    }

    public boolean isInited() {
        return mInited;
    }

    /**
     * The platform key the server gives, else the one the config sets.
     */
    public String getPFid() {
        String pfid = mSys.optString("pfid");
        // An empty or missing pfid falls back to the configured key.
        return pfid.equals("") ? ConstSDK.PF_KEY_TO_BELSANO : pfid;
    }

    /* ------------------------------------ login ------------------------------------ */

    /**
     * 202 once the SDK has been started with an activity; 201 before init was ever called.
     */
    public void loginBefore(NBResult nbResult) {
        // Makes no request. It only tells whether initBefore has run.
        nbResult.onResult(mActivity == null ? 201 : 202, NBResult.DEFAULT_RESULT);
    }

    /**
     * Logs the passport account in to the platform: 200 {uid, token}, held back by the real-name
     * dialog when the server asks for a real name; 201 {msg} when refused.
     */
    public void loginAfter(Map<String, String> pfParams, final NBResult nbResult) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("openid", pfParams.get("openid"));
        params.put("token", pfParams.get("token"));
        post(ConstNB.API_HOST + ConstNB.API_USER_LOGIN, params, new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject data = result.optJSONObject("data");
                // A 200 answer without data is handled as a refusal.
                if (data == null) {
                    onFailed(result);
                    return;
                }
                mUid = data.optString("uid");
                mToken = data.optString("token");
                mCPUid = data.optString("cp_uid");
                // Held until loginInterception, so the game gets 200 only after the real-name
                // step. Without a real-name step, that happens at once.
                mPendingLogin = new HashMap<String, String>();
                mPendingLogin.put("uid", mUid);
                mPendingLogin.put("token", mToken);
                String realAuth = data.optString("real_auth", "0");
                // "2" passes true to the dialog and "1" passes false. Any other value, "0" by
                // default, goes straight on.
                if (realAuth.equals("1") || realAuth.equals("2")) {
                    new NBAuthentication(mActivity, realAuth.equals("2"), nbResult, null, 1, mUid, getRealAuthTips()).show();
                } else {
                    loginInterception(nbResult);
                }
            }

            @Override
            public void onFailed(JSONObject result) {
                // The server's msg is shown to the player as well as sent to the game as {code,
                // msg}.
                Toast.makeText(mActivity, result.optString("msg"), Toast.LENGTH_SHORT).show();
                nbResult.onResult(201, message(result));
            }
        });
    }

    /**
     * Delivers the login that the real-name dialog held back, then starts what runs for a
     * logged-in player.
     */
    public void loginInterception(NBResult nbResult) {
        // Returns when nothing is held, so a second call, or one after logout, gives no second
        // 200.
        if (mPendingLogin == null) return;
        Map<String, String> content = mPendingLogin;
        mPendingLogin = null;
        // Set before the game hears 200, so calls made inside onResult see a logged-in state.
        mLogined = true;
        nbResult.onResult(200, content);

        event(ConstNB.EVENT_USER_LOGIN_URI, new HashMap<String, String>());
        // Any earlier online timer is removed, so a repeated login reports online once.
        mHandler.removeCallbacks(mGameOnline);
        // Reported once, GAME_ONLINE_DELAY after login, and only if still logged in by then.
        mHandler.postDelayed(mGameOnline, ConstNB.GAME_ONLINE_DELAY);
        // The failure count starts over with each login.
        mGameCheckFailed = 0;
        gameCheck();
        if (ConstNB.OPEN_POP) {
            PassportFloatView.getInstance(mActivity).show();
        }
        redPointCheck();
    }

    /**
     * Checks mLogined again when it fires, so nothing is reported for a player who has logged out.
     */
    private final Runnable mGameOnline = new Runnable() {
        @Override
        public void run() {
            if (mLogined) event(ConstNB.EVENT_GAME_ONLINE_URI, new HashMap<String, String>());
        }
    };

    /**
     * Posted only as a retry after a check that got no usable answer.
     */
    private final Runnable mGameCheck = new Runnable() {
        @Override
        public void run() {
            gameCheck();
        }
    };

    /**
     * Anti-addiction check: shows the server's message; when it says so, the player is logged out
     * once the message is read. A check that gets no answer is tried again, until
     * GAME_CHECK_MAX_FAILED_NUM checks in a row have failed.
     */
    private void gameCheck() {
        // Both the check and its retries stop once the player is logged out.
        if (!mLogined) return;
        post(ConstNB.API_HOST + ConstNB.API_GAME_CHECK, userParams(), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject data = result.optJSONObject("data");
                // No msg means nothing is shown, and no further check is scheduled.
                if (data == null || data.optString("msg").equals("")) return;
                final boolean logout = data.optString("logout").equals("1");
                new AlertDialog.Builder(mActivity)
                        .setMessage(data.optString("msg"))
                        .setCancelable(!logout)
                        .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (logout) BELSANO.getInstance().logout();
                            }
                        }).show();
            }

            @Override
            public void onFailed(JSONObject result) {
                // Only code 999, meaning no usable answer, is retried, each after
                // GAME_ONLINE_DELAY. A server refusal is not retried. With a maximum of 3,
                // failures 1 and 2 are retried and the third is not.
                if (result.optInt("code", 999) == 999 && ++mGameCheckFailed < ConstNB.GAME_CHECK_MAX_FAILED_NUM) {
                    mHandler.postDelayed(mGameCheck, ConstNB.GAME_ONLINE_DELAY);
                }
            }
        });
    }

    public boolean isLogined() {
        return mLogined;
    }

    public String getPFUid() {
        return mUid;
    }

    public String getNBToken() {
        return mToken;
    }

    public String getCPUid() {
        return mCPUid;
    }

    public void logout() {
        // The logout event goes out before the uid is cleared, so it still names the player.
        if (mLogined) event(ConstNB.EVENT_USER_LOGOUT_URI, new HashMap<String, String>());
        mLogined = false;
        mPaying = false;
        mUid = "";
        mToken = "";
        mCPUid = "";
        // A login still held by the real-name dialog is dropped, so it can't be delivered later.
        mPendingLogin = null;
        mRedItems.clear();
        stop();
    }

    public void exit() {
        stop();
    }

    /**
     * Stops the timers and closes the floating ball and its menu.
     */
    private void stop() {
        // Both timers go, including a check retry that may be waiting.
        mHandler.removeCallbacks(mGameOnline);
        mHandler.removeCallbacks(mGameCheck);
        if (mLeftPopup != null && mLeftPopup.isShowing()) mLeftPopup.dismiss();
        mLeftPopup = null;
        if (PassportFloatView.ISSHOW) PassportFloatView.getInstance(mActivity).close();
    }

    /* ------------------------------------ pay ------------------------------------ */

    public boolean isPaying() {
        return mPaying;
    }

    public void setPaying(boolean paying) {
        mPaying = paying;
    }

    /**
     * Makes the order, then opens the pay page its pay type names (302 for the platform's own
     * pay, 303 with the server's {code, msg} when there is no order). Every result after the order is
     * made carries {sdkOrderId, sdkGoodsId, sdkOrderAmount}. Every result ends the payment.
     */
    public void pay(final NBPayInfo payInfo, final NBResult nbResult) {
        // Set before the order request, so isPaying is true while the order is made. Every result
        // path below clears it.
        mPaying = true;
        // userParams gives a new map each call, so the order's values stay out of other requests.
        Map<String, String> params = userParams();
        params.put("cp_order_id", payInfo.getCpOrderId());
        params.put("goods_id", payInfo.getGoodsId());
        params.put("goods_name", payInfo.getGoodsName());
        params.put("goods_desc", payInfo.getGoodsDesc());
        // Sent as a decimal string in fen: 600 goes as "600".
        params.put("order_amount", String.valueOf(payInfo.getOrderAmount()));
        // Server and role are the last ones submitted, or "" before any.
        params.put("server_id", mServerId);
        params.put("role_id", mRoleId);
        post(ConstNB.API_HOST + ConstNB.API_PAY_ORDER, params, new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                final JSONObject data = result.optJSONObject("data");
                if (data == null) {
                    onFailed(result);
                    return;
                }
                final Map<String, String> order = new HashMap<String, String>();
                order.put("sdkOrderId", data.optString("sdk_order_id"));
                order.put("sdkGoodsId", data.optString("sdk_goods_id"));
                order.put("sdkOrderAmount", data.optString("sdk_order_amount"));
                // Wraps the game's listener. It clears mPaying and swaps the content for the
                // order's ids, so the game always gets sdkOrderId, sdkGoodsId and sdkOrderAmount,
                // whatever the pay page reported.
                NBResult payResult = new NBResult() {
                    @Override
                    public void onResult(int nbResultCode, Map<String, String> content) {
                        mPaying = false;
                        nbResult.onResult(nbResultCode, order);
                    }
                };
                String realAuth = data.optString("real_auth", "0");
                if (realAuth.equals("1") || realAuth.equals("2")) {
                    // The order is held for payInterception while the real-name dialog is open.
                    mPendingOrder = data;
                    new NBAuthentication(mActivity, realAuth.equals("2"), payResult, payInfo, 2, mUid, getRealAuthTips()).show();
                } else {
                    startPay(payInfo, data, payResult);
                }
            }

            @Override
            public void onFailed(JSONObject result) {
                mPaying = false;
                nbResult.onResult(303, message(result));
            }
        });
    }

    /**
     * Goes on with the payment that the real-name dialog held back.
     */
    public void payInterception(NBResult nbResult, NBPayInfo payInfo) {
        // Returns when nothing is held, so the held order is started at most once.
        if (mPendingOrder == null) return;
        JSONObject order = mPendingOrder;
        mPendingOrder = null;
        startPay(payInfo, order, nbResult);
    }

    private void startPay(NBPayInfo payInfo, JSONObject order, NBResult payResult) {
        // "wx" and "ali" open those pay pages. Any other type, or none, ends at once with 302.
        String payType = order.optString("pay_type");
        if (payType.equals("wx")) {
            new NBPayWx(mActivity).start(payInfo, order, payResult);
        } else if (payType.equals("ali")) {
            new NBPayAli(mActivity).start(payInfo, order, payResult);
        } else {
            payResult.onResult(302, NBResult.DEFAULT_RESULT);
        }
    }

    /* ------------------------------------ server and role ------------------------------------ */

    /**
     * Keeps the values the game gives (keys serverId, serverName, roleId, roleName, roleLevel,
     * roleCreateTime; a missing key keeps the value before) and reports them.
     */
    public void submitServerAndRole(NBServerRoleSubmitTypes type, Map<String, String> info) {
        // A key missing from info keeps the earlier value. A key given as "" clears it.
        mServerId = keep(info, "serverId", mServerId);
        mServerName = keep(info, "serverName", mServerName);
        mRoleId = keep(info, "roleId", mRoleId);
        mRoleName = keep(info, "roleName", mRoleName);
        mRoleLevel = keep(info, "roleLevel", mRoleLevel);
        mRoleCreateTime = keep(info, "roleCreateTime", mRoleCreateTime);
        Map<String, String> params = new HashMap<String, String>();
        // Sent as the enum's name, for example "ENTER_GAME".
        params.put("type", type.name());
        params.put("server_id", mServerId);
        params.put("server_name", mServerName);
        params.put("role_id", mRoleId);
        params.put("role_name", mRoleName);
        params.put("role_level", mRoleLevel);
        params.put("role_create_time", mRoleCreateTime);
        event(ConstNB.EVENT_SERVER_ROLE_URI, params);
    }

    private static String keep(Map<String, String> info, String key, String old) {
        String value = info.get(key);
        return value == null ? old : value;
    }

    public String getServerName() {
        return mServerName;
    }

    public String getRoleName() {
        return mRoleName;
    }

    public String getRoleLevel() {
        return mRoleLevel;
    }

    /* ------------------------------------ phone binding without a view ------------------------------------ */

    /**
     * 308 {msg} when the code was sent, 309 {code, msg} when not.
     */
    public void getAuthCode(String mobile, String uid, NBResult nbResult) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        params.put("uid", uid);
        post(ConstNB.API_HOST + ConstNB.API_BIND_PHONE_GET_CODE, params, answer(nbResult, 308, 309));
    }

    /**
     * 310 {mobile, msg} when bound, 311 {code, msg} when not.
     */
    public void bindMobile(String mobile, String uid, String code, NBResult nbResult) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        params.put("uid", uid);
        params.put("code", code);
        post(ConstNB.API_HOST + ConstNB.API_BIND_PHONE_NO_VIEW, params, answer(nbResult, 310, 311));
    }

    /**
     * 312 {mobile_bind, mobile} with the binding, 313 {code, msg} when it can't be had.
     */
    public void bindMobileCheck(String uid, String token, NBResult nbResult) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("token", token);
        post(ConstNB.API_HOST + ConstNB.API_BIND_PHONE_CHECK, params, answer(nbResult, 312, 313));
    }

    /**
     * Hands a server answer to the game: the data's values and msg under the success code, the
     * server's code and msg under the failure code.
     */
    private NBHTTPResult answer(final NBResult nbResult, final int success, final int failure) {
        return new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                Map<String, String> content = new HashMap<String, String>();
                JSONObject data = result.optJSONObject("data");
                // Every data value is sent as a string. With no data object, only msg is sent.
                for (int i = 0; data != null && data.names() != null && i < data.names().length(); i++) {
                    String key = data.names().optString(i);
                    content.put(key, data.optString(key));
                }
                // msg goes in last, so it replaces a data value under the same key.
                content.put("msg", result.optString("msg"));
                nbResult.onResult(success, content);
            }

            @Override
            public void onFailed(JSONObject result) {
                nbResult.onResult(failure, message(result));
            }
        };
    }

    /* ------------------------------------ real name ------------------------------------ */

    public boolean getGuestAuthentication() {
        // False before init, when there is no activity to read the preference from.
        return mActivity != null && mActivity.getSharedPreferences("NB_GUEST_AUTH", Context.MODE_PRIVATE).getBoolean("NB_GUEST_AUTH", false);
    }

    public void setGuestAuthentication(boolean guestAuthentication) {
        // Must be called after initBefore has set the activity.
        mActivity.getSharedPreferences("NB_GUEST_AUTH", Context.MODE_PRIVATE).edit().putBoolean("NB_GUEST_AUTH", guestAuthentication).commit();
    }

    public String getRealAuthTips() {
        return mSys.optString("real_auth_tips");
    }

    /* ------------------------------------ login screen settings ------------------------------------ */

    public boolean isShowAgreement() {
        return mSys.optString("agreement").equals("1");
    }

    public boolean isLoginModeGuest() {
        return mSys.optString("login_mode").equals("guest");
    }

    public boolean isPhoneLogin() {
        return mSys.optString("phone_login").equals("1");
    }

    public String getParentUrl() {
        return mSys.optString("parent_url");
    }

    /* ------------------------------------ floating ball and user centre ------------------------------------ */

    public String getPopImageUrl() {
        return mSys.optString("pop_img");
    }

    public String getPopGfImageUrl() {
        return mSys.optString("pop_gf_img");
    }

    /**
     * The user-centre side panel on the game's activity; the ball hides while it is open. The tap that
     * opened the panel has already queued the ball's half-hide, so closing only shows the ball again.
     */
    public PassportLeftPopup getLeftPopupWindows() {
        // Each call makes a new panel and keeps it as mLeftPopup, which stop dismisses.
        mLeftPopup = new PassportLeftPopup(mActivity, getListData(), getLeftPopupUrl(),
                new PassportLeftPopup.PassportLeftPopupListener() {
                    @Override
                    public void onHide() {
                        if (PassportFloatView.ISSHOW) PassportFloatView.getInstance(mActivity).display();
                    }

                    @Override
                    public void onShow() {
                        if (PassportFloatView.ISSHOW) PassportFloatView.getInstance(mActivity).hide();
                    }
                });
        return mLeftPopup;
    }

    public List<PassportLeftPopupItemResp> getListData() {
        return mListData;
    }

    /**
     * The menu pages, with the player's and the game's values added.
     */
    public String[] getLeftPopupUrl() {
        String[] urls = new String[mMenuUrls.size()];
        for (int i = 0; i < urls.length; i++) {
            // Built on each call, with the uid and token held at that moment.
            urls[i] = getUrl(mMenuUrls.get(i), "");
        }
        return urls;
    }

    public int getListViewDefaultI() {
        // Index of the menu item selected at first, 0 when the server gives none.
        return mSys.optInt("menu_default", 0);
    }

    /**
     * The item the player opened; its red point is acknowledged to the server.
     */
    public void setLeftPopupClickI(int i) {
        mLeftPopupClickI = i;
        // Acknowledged only when the item had an unread mark, so each mark is acknowledged once.
        if (mRedItems.remove(i)) {
            Map<String, String> params = userParams();
            params.put("item", String.valueOf(i));
            post(ConstNB.API_HOST + ConstNB.API_SYS_MSG_ACK, params, null);
            // The ball's red point goes only when no menu item is left marked. The kefu count is
            // not part of mRedItems.
            if (mRedItems.isEmpty()) PassportFloatView.hideRedPoint();
        }
    }

    public int getLeftPopupClickI() {
        return mLeftPopupClickI;
    }

    /**
     * Asks the server which menu items have something unread and marks them and the ball.
     */
    private void redPointCheck() {
        post(ConstNB.API_HOST + ConstNB.API_SYS_MSG_CHECK, userParams(), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject data = result.optJSONObject("data");
                if (data == null) return;
                JSONArray items = data.optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    // Entries that are not integers become -1 and, like indexes outside the menu,
                    // are skipped.
                    int item = items.optInt(i, -1);
                    if (item >= 0 && item < mListData.size()) {
                        // Marks add to earlier ones. Only opening the item or logout clears them.
                        mRedItems.add(item);
                        mListData.get(item).setShowRedPoint(true);
                    }
                }
                // pop "1" alone is enough to light the ball and show the pop image.
                if (data.optString("pop").equals("1") || !mRedItems.isEmpty()) {
                    PassportFloatView.showRedPoint();
                    PassportFloatView.popImageShow(true);
                }
            }

            @Override
            public void onFailed(JSONObject result) {
            }
        });
    }

    /**
     * A page URL with the player's and the game's values added; extra ("k=v&...") goes last.
     */
    public String getUrl(String url, String extra) {
        // Joins with & when the url already has a query: "page?x=1" gives "page?x=1&uid=…", and
        // "page" gives "page?uid=…".
        StringBuilder full = new StringBuilder(url).append(url.contains("?") ? "&" : "?");
        full.append("uid=").append(encode(mUid))
                .append("&token=").append(encode(mToken))
                .append("&cp_uid=").append(encode(mCPUid))
                .append("&game_id=").append(encode(ConstNB.GAME_ID))
                .append("&sdk_ver=").append(encode(ConstNB.VERSION))
                .append("&chid=").append(encode(ConstSDK.PF_KEY_TO_BELSANO));
        // extra is appended as given, without encoding.
        if (extra != null && !extra.equals("")) full.append('&').append(extra);
        return full.toString();
    }

    /* ------------------------------------ customer service ------------------------------------ */

    public String getKefuAppkey() {
        return mKefu.optString("appkey");
    }

    public int getKefuI() {
        // -1 when the server names no customer-service item.
        return mSys.optInt("kefu_i", -1);
    }

    public String getKefuRobotId() {
        return mKefu.optString("robot_id");
    }

    public String getKefuSessionOpt() {
        return mKefu.optString("session_opt");
    }

    public String getKefuSessionId() {
        return mKefu.optString("session_id");
    }

    public String getKefuUrl() {
        return mKefu.optString("url");
    }

    /* ------------------------------------ lifecycle ------------------------------------ */

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onPause() {
        // The ball hides with the activity and comes back on resume, but only while it is shown.
        if (PassportFloatView.ISSHOW) PassportFloatView.getInstance(mActivity).hide();
    }

    public void onResume() {
        if (PassportFloatView.ISSHOW) PassportFloatView.getInstance(mActivity).display();
    }

    public void onStop() {
    }

    public void onDestroy() {
        stop();
    }

    public void finish() {
        stop();
    }

    public void onNewIntent(Intent intent) {
    }

    public void onAttachedToWindow() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /* ------------------------------------ helpers ------------------------------------ */

    private Map<String, String> userParams() {
        // A new map on each call, so callers may add to it.
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", mUid);
        params.put("token", mToken);
        return params;
    }

    /**
     * Reports an event with the player's uid, server and role; the answer is not needed.
     */
    private void event(String uri, Map<String, String> params) {
        // uid is always the current one. server_id and role_id are filled in only when the caller
        // gave none.
        params.put("uid", mUid);
        if (!params.containsKey("server_id")) params.put("server_id", mServerId);
        if (!params.containsKey("role_id")) params.put("role_id", mRoleId);
        post(ConstNB.EVENT_HOST + uri, params, null);
    }

    private void post(String url, Map<String, String> params, final NBHTTPResult nbHTTPResult) {
        NBUtils.log(TAG, "post " + url);
        // A null listener is replaced by one that only logs failures.
        NBHTTP.getInstance().post(url, NBHTTP.getCommonReqParams(params), nbHTTPResult != null ? nbHTTPResult : new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
            }

            @Override
            public void onFailed(JSONObject result) {
                NBUtils.log(TAG, "failed " + result);
            }
        });
    }

    private static Map<String, String> message(JSONObject result) {
        Map<String, String> content = new HashMap<String, String>();
        // 999 when the answer has no code, the same code used for no usable answer.
        content.put("code", String.valueOf(result.optInt("code", 999)));
        content.put("msg", result.optString("msg"));
        return content;
    }

    private static String encode(String value) {
        try {
            // null is sent as "". UTF-8 is always supported, so the catch is not reached.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
