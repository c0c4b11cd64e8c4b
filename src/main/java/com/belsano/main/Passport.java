/*
 * Runs the SDK's account login flow and keeps its local account data. sdkInit stores the host
 * activity and result callback, opens four SecurePreferences stores (account list and last user,
 * passwords per user, tokens per user, guest data) and merges device-linked accounts from the
 * server. login and loginIng pick a dialog from the agreement flag, first-start state and stored
 * login type, and each show method except showSaveUserPwdView dismisses the single dialog held in
 * sCurrDialog before replacing it. loginSuccess and guestLoginSuccess send code 200 to the
 * callback, clear the in-progress flag and record the login type. Guests get a CountDownTimer that
 * adds up play time and opens real-name dialogs at configured points. All state is static and set
 * in sdkInit, so it must run first.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBUtils;
import com.securepreferences.SecurePreferences;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Passport {
	/**
	 * Guest store: holds guest name, password and uid, the login type, accumulated guest play time
	 * and the saved prompt schedule.
	 */
	private static SecurePreferences sGuestPref;
	/**
	 * Holds the JSON array of known usernames and the last username.
	 */
	private static SecurePreferences sPref;
	/**
	 * Passwords keyed directly by username; a missing entry reads as "".
	 */
	private static SecurePreferences sPwdPref;
	/**
	 * Tokens keyed by KEY_LOGIN_TOKEN followed by the username.
	 */
	private static SecurePreferences sLoginToken;
	/**
	 * Activity used for every dialog, toast and plain SharedPreferences lookup.
	 */
	private static Activity sContext;
	private static NBResult sNBResult;
	/**
	 * Starts as an empty Dialog from sdkInit so the isShowing checks in the show methods never see
	 * null.
	 */
	private static Dialog sCurrDialog;// 当前dialog。
	private static Passport sInstance;
	/**
	 * Boxed and null until sdkInit, so calling login before sdkInit throws a NullPointerException
	 * on unboxing.
	 */
	private static Boolean sIsLogining;
	private boolean isAgreeAgreement;
	private static final String TAG = "Passport";
	//游客相关
	private CountDownTimer guestCDTimer = null;
	/**
	 * The two values written under NB_LOGIN_TYPE; loginIng treats any other value, including the
	 * "" default, as no recorded type.
	 */
	private String normalLogin = "normallogin";
	private  String guestLogin= "guestLogin";

	private Passport() {
	}

	/**
	 * Lazily creates the one instance; all stores and dialogs are static, so every caller shares
	 * the same state.
	 */
	public static synchronized Passport getInstance() {
		if (sInstance == null) {
			synchronized (Passport.class) {
				if (sInstance == null) {
					sInstance = new Passport();
				}
			}
		}
		return sInstance;
	}

	/**
	 * Must run before any other method: it sets the activity, callback, empty dialog, in-progress
	 * flag and all four stores, then starts the account sync.
	 */
	public void sdkInit(Activity context, NBResult nbResult) {
		NBUtils.log(TAG, "sdkInit");
		sContext = context;
		sNBResult = nbResult;
		sCurrDialog = new Dialog(sContext);
		sIsLogining = false;// 登录触发器初始为false，每次登录申请前都需要验证该触发器
		sPref = new SecurePreferences(sContext, PassportConst.SECURE_PREFERENCES_FILE);
		sPwdPref = new SecurePreferences(sContext, PassportConst.SECURE_PREFERENCES_PWD_FILE);
		sLoginToken = new SecurePreferences(sContext, PassportConst.SECURE_PREFERENCES_TOKEN);
		sGuestPref = new SecurePreferences(sContext,PassportConst.SECURE_PREFERENCES_GUEST_FILE);

		// 拉取udidusers,本地没有密码的账号,则把它加入到本地存储中
		Map<String, String> params = new HashMap<String, String>();
		// Reports 100 to the callback after the server list is merged and 101 if the request
		// fails.
		NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.UDID_USERS_URI, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
			@Override
			public void onSuccess(JSONObject result) {
				JSONArray jsonData = result.optJSONArray("data");
				if (jsonData == null) {
					jsonData = new JSONArray();
				}
				// Walks the array from the end because addUser moves each name to the front; for
				// data [a, b], b is added first, then a, leaving the list as [a, b] in server
				// order.
				for (int i = jsonData.length() - 1; i >= 0; i--) {
					JSONObject user = jsonData.optJSONObject(i);
					String username = user.optString("username");
					String fp = user.optString("fp", "");
					NBUtils.log(TAG, "udid_users:" + username);
					// Only accounts with no stored password are added, so a password saved on this
					// device is never replaced by the server's fp; a missing username reads as ""
					// and addUser ignores it.
					if (Passport.this.getPwd(username).equals("")) {
						NBUtils.log(TAG, "new save:" + username);
						Passport.this.addUser(username, fp, false);// 密码使用返回的fp
					}
				}
				sNBResult.onResult(100, NBResult.DEFAULT_RESULT);
			}

			@Override
			public void onFailed(JSONObject result) {
				NBUtils.log(TAG, "\u83b7\u53d6udid users\u8bf7\u6c42\u5931\u8d25:" + result);
				sNBResult.onResult(101, NBResult.DEFAULT_RESULT);
			}
		});
	}

	// 登录入口：需要时先展示用户协议，否则直接进入登录流程
	protected void login() {
		// Within this class the flag is cleared only by sdkInit, loginSuccess and
		// guestLoginSuccess, so a second login call before either success is ignored.
		if (sIsLogining) {
			NBUtils.log(TAG, "\u6b63\u5728\u767b\u5f55\u4e2d\uff0c\u8bf7\u52ff\u91cd\u590d\u6267\u884c\u767b\u5f55");
			return;
		}
		sIsLogining = true;
		// When the agreement is required and not yet accepted, the agreement dialog is shown and
		// loginIng is not called here.
		if(NB.getInstance().isShowAgreement()){
			// 看是否同意协议
			if (isAgreeAgreement()) {
				// 是
				loginIng();
			} else {
				// 否
				showAgreementView();
			}
		}else {
			loginIng();
		}

	}

	/**
	 * Chooses the first dialog: on first start or with no recorded type, the guest dialog or the
	 * account dialog depending on NB's guest mode; otherwise, a stored guest state reopens the
	 * guest dialog, and a remembered last user triggers auto login.
	 */
	protected void loginIng(){
		// 判断是否用户初次登陆，用来判断是显示游客登陆界面还是账号登陆
		if (NBUtils.isFirstStart(sContext)) {
			// 初次登陆
			if(NB.getInstance().isLoginModeGuest()){
				// 直接登陆游客
				showGuestLoginView();
				// Marks the device as guest as soon as the guest dialog opens, before any server
				// result.
				setIsGuest(true);
			}else {
				showLoginView();
			}
		} else {
			// 非初次登陆，有用户
			// 判断登陆类型是游客还是账号
			if (getLastLoginType().equals(guestLogin)) {
				// 游客登陆，要么是游客，要么是实名之后的账号登陆
				// 判断当前是否是游客
				if (isGuest()) {
					showGuestLoginView();
				} else {
					String lastUser = lastUser();
					if (!lastUser.equals("")) {
						String lastPwd = getPwd(lastUser);
						// With no saved password, the stored token (or "" if none) is passed in
						// the password slot to the auto-login dialog.
						if (lastPwd.equals("")) {
							// token登陆
							lastPwd = getToken(lastUser);
						}
						showAutoLoginView(lastUser, lastPwd);
						// 直接自动登陆
					} else {
						// 普通登陆
						showLoginView();
					}

				}
			} else if (getLastLoginType().equals(normalLogin)) {
				String lastUser = lastUser();
				if (!lastUser.equals("")) {
					String lastPwd = getPwd(lastUser);
					if (lastPwd.equals("")) {
						// token登陆
						lastPwd = getToken(lastUser);
					}
					showAutoLoginView(lastUser, lastPwd);
					// 直接自动登陆
				} else {
					// 普通登陆
					showLoginView();
				}
			} else {
				// 没有记录登陆类型
				if(NB.getInstance().isLoginModeGuest()){
					// 直接登陆游客
					showGuestLoginView();
					setIsGuest(true);
				}else {
					showLoginView();
				}
			}
		}
	}
	/**
	 * 注销事件
	 */
	protected void logout() {
		// The last username is forgotten only when no guest uid is stored; the timer is cancelled
		// and nulled so the next guest login can start a fresh one.
		if (getGuestUid().equals("")) {
			clearLastUser();
		}
		if (guestCDTimer != null) {
			guestCDTimer.cancel();
			guestCDTimer = null;
		}
	}

	protected void pay(String sdkOrderId, String cpOrderId, String goodsId) {
		Toast.makeText(sContext, "\u6682\u4e0d\u652f\u6301\u6b64\u652f\u4ed8\u65b9\u5f0f\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d.", Toast.LENGTH_LONG).show();
		// Always reports 301, since this class offers no payment method.
		sNBResult.onResult(301, NBResult.DEFAULT_RESULT);
	}

	protected void showAgreementView(){
		NBUtils.log(TAG, "PassportAgreement");
		// Dismisses the current dialog before the agreement dialog takes its place as sCurrDialog.
		if (sCurrDialog.isShowing()) sCurrDialog.dismiss();
		//加载协议html
		sCurrDialog= new PassportAgreement(sContext);
		sCurrDialog.show();
	}
	/**
	 * 直接展示普通登陆页面，手动输入账号密码或一键注册
	 */
	protected void showLoginView() {
		NBUtils.log(TAG, "showLoginView");
		if (sCurrDialog.isShowing()) sCurrDialog.dismiss();
		sCurrDialog = new PassportLogin(sContext);
		sCurrDialog.show();
	}

	protected void showPhoneLoginView(Boolean isPhoneReg) {
		NBUtils.log(TAG, "showPhoneLoginView");
		if (sCurrDialog.isShowing()) sCurrDialog.dismiss();
		sCurrDialog = new PassportPhoneReg(sContext,isPhoneReg);
		sCurrDialog.show();
	}
	/**
	 * 显示从登出（登录过最后一个）账号自动登录
	 */
	protected void showAutoLoginView(String username, String password) {
		NBUtils.log(TAG, "showAutoLoginView:" + username);
		if (sCurrDialog.isShowing()) sCurrDialog.dismiss();
		sCurrDialog = new PassportAutoLogin(sContext, username, password);
		sCurrDialog.show();
	}

	protected void showRegView() {
		NBUtils.log(TAG, "showRegView");
		if (sCurrDialog.isShowing()) sCurrDialog.dismiss();
		sCurrDialog = new PassportReg(sContext);
		sCurrDialog.show();
	}

	protected void showGuestLoginView() {
		NBUtils.log(TAG, "showGuestLoginView");
		if (sCurrDialog.isShowing()) sCurrDialog.dismiss();
		sCurrDialog = new PassportGuestLogin(sContext);
		sCurrDialog.show();
	}

	protected void showEditPwdView(Context context, int code, String authCode,
								   String phoneOrMail) {
		NBUtils.log(TAG, "showEditPwdView:" + code + "/" + authCode + "/"
				+ phoneOrMail);
		if (sCurrDialog.isShowing()) sCurrDialog.dismiss();
		sCurrDialog = new PassportEditPwd(sContext, code, authCode,
				phoneOrMail);
		sCurrDialog.show();
	}

	protected void showChangePwdView(String username) {
		NBUtils.log(TAG, "showChangePwdView");
		if (sCurrDialog.isShowing()) sCurrDialog.dismiss();
		sCurrDialog = new PassportChangePwd(sContext, username);
		sCurrDialog.show();
	}

	protected void showSaveUserPwdView(String username, String password) {
		NBUtils.log(TAG, "showSaveUserPwdView");
		// This dialog is not stored in sCurrDialog, so it can stay open on top of the current
		// dialog and is not dismissed by later show calls.
		PassportSaveAccountImage dialog = new PassportSaveAccountImage(sContext,
				username, password);
		dialog.show();
	}

	protected void showRetrieveAccountView() {
		NBUtils.log(TAG, "showRetrieveAccountView");
		if (sCurrDialog.isShowing()) sCurrDialog.dismiss();
		sCurrDialog = new PassportRetrieveAccount(sContext);
		sCurrDialog.show();
	}

	protected void showRetrievePwdView() {
		NBUtils.log(TAG, "showRetrievePwdView");
		if (sCurrDialog.isShowing()) sCurrDialog.dismiss();
		sCurrDialog = new PassportRetrievePwd(sContext);
		sCurrDialog.show();
	}

	protected void showRetrievePwdAView() {
		NBUtils.log(TAG, "showRetrievePwdAView");
		if (sCurrDialog.isShowing()) sCurrDialog.dismiss();
		sCurrDialog = new PassportRetrievePwdA(sContext);
		sCurrDialog.show();
	}

	protected void showRetrievePwdBView(int code, String phone, String mail) {
		NBUtils.log(TAG, "showRetrievePwdBView");
		if (sCurrDialog.isShowing()) sCurrDialog.dismiss();
		sCurrDialog = new PassportRetrievePwdB(sContext, code, phone, mail);
		sCurrDialog.show();
	}
	protected void showPhoneBindView(String uid, String token,Boolean isGuest) {
		NBUtils.log(TAG, "showPhoneBindView");
		if (sCurrDialog.isShowing()) sCurrDialog.dismiss();
		sCurrDialog = new PassportPhoneBind(sContext, uid, token,isGuest);
		sCurrDialog.show();
	}

	protected void showRetrievePwdBVerify(int code, String phoneOrMail) {
		NBUtils.log(TAG, "showRetrievePwdBVerify");
		if (sCurrDialog.isShowing()) sCurrDialog.dismiss();
		sCurrDialog = new PassportRetrievePwdBVerify(sContext, code,
				phoneOrMail);
		sCurrDialog.show();
	}

	protected void editPwdSuccess(String username, String password) {
		showLoginView();
	}

	/**
	 * Sends uid, token and isReg ("1" or "0") with code 200, clears the in-progress flag and
	 * records a normal login. A mobilePhone value of "1" opens the phone-bind dialog for a
	 * non-guest; mobilePhone must not be null.
	 */
	protected void loginSuccess(String uid, String token, Boolean isReg,String mobilePhone) {
		if (sCurrDialog.isShowing()) sCurrDialog.dismiss();
		Map<String, String> result = new HashMap<String, String>();
		result.put("uid", uid);
		result.put("token", token);
		result.put("isReg", isReg ? "1" : "0");
		sNBResult.onResult(200, result);
		sIsLogining = false;
		setLoginType(normalLogin);
		if (mobilePhone.equals("1")){
			showPhoneBindView(uid,token,false);
		}
	}

	/**
	 * Treats the login as a guest login when isGuest is true or the uid differs from the stored
	 * guest uid. Otherwise the stored guest has become a full account, so its saved guest name and
	 * password are added as the last user.
	 */
	protected void guestLoginSuccess(String uid,String token,Boolean isReg,String  mobilePhone,List<Long> guestTime,Boolean isGuest) {
		if (sCurrDialog.isShowing()) sCurrDialog.dismiss();
		Map<String, String> result = new HashMap<String, String>();
		result.put("uid", uid);
		result.put("token", token);
		result.put("isReg", isReg ? "1" : "0");
		sNBResult.onResult(200, result);
		sIsLogining = false;
		if (mobilePhone.equals("1")){
			showPhoneBindView(uid,token,true);
		}
		if (isGuest ||!getGuestUid().equals(uid) ){
			// 按游客身份登录
			setLoginType(guestLogin);
			setIsGuest(true);
			// Starts the play-time timer with a 30000 ms tick; it is skipped when guestTime is
			// null or empty or the guest is already authenticated.
			guestCDTimerStart(guestTime,30000);
			guestLoginPrompt();
		}else {
			// 游客账号已转为普通账号登陆
			setLoginType(normalLogin);
			addUser(getGuestUserName(),getGuestUserPwd(),true);
			setIsGuest(false);
		}
	}
	//游客登录提醒
	private void guestLoginPrompt(){
		// Builds the notice on the UI thread because this can run from a network callback; the
		// button has no action beyond closing the dialog.
		sContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder noticeDialog = new AlertDialog.Builder(sContext);
				noticeDialog.setTitle("\u63d0\u793a");
				noticeDialog.setMessage("\u201c\u6e38\u5ba2\u201d\u72b6\u6001\u4e0b\uff0c\u60a8\u7684\u6e38\u620f\u4f53\u9a8c\u65f6\u95f4\u4e3a1\u5c0f\u65f6\uff0c\u4e14\u65e0\u6cd5\u8fdb\u884c\u5145\u503c\u64cd\u4f5c\uff0c\u8bf7\u5c3d\u5feb\u5b8c\u6210\u5b9e\u540d\u8ba4\u8bc1\uff01");
				noticeDialog.setNegativeButton("\u77e5\u9053\u4e86", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				noticeDialog.show();
			}
		});
	}
	/**
	 * Parses the stored JSON array, "[]" when absent; on a parse error it shows a toast and
	 * returns the names read so far, possibly none.
	 */
	protected LinkedList<String> getUsers() {
		LinkedList<String> users = new LinkedList<String>();
		try {
			String jsonStr = sPref.getString(PassportConst.KEY_ALL_LOGIN_USERS, "[]");
			JSONArray jsonArray = new JSONArray(jsonStr);

			for (int i = 0; i < jsonArray.length(); i++) {
				users.add(jsonArray.getString(i));
			}
		} catch (Exception e) {
			Toast.makeText(sContext, "\u5df2\u767b\u5f55\u7528\u6237\u83b7\u53d6\u5f02\u5e38", Toast.LENGTH_SHORT).show();
		}
		return users;
	}

	/**
	 * 添加登录成功用户，并且保存到本地文件中
	 *
	 * @return 是否保存成功，用户名为空时返回null
	 */
	protected Boolean addUser(String username, String password,
							  Boolean becomeLast) {
		if (null == username || username.equals("")) {
			return null;
		}
		sPwdPref.edit().putString(username, password).commit();

		if (becomeLast) {
			sPref.edit().putString(PassportConst.KEY_LAST_USERNAME, username).commit();
		}

		LinkedList<String> users = getUsers();
		users.remove(username);
		users.addFirst(username);
		return saveUsers(users);
	}

	/**
	 * Clears the password and, if this was the last user, the last-username entry; the stored
	 * token is left in place.
	 */
	protected Boolean removeUser(String username) {
		clearPwd(username);
		// 判断是否为最后登录的用户
		if (lastUser().equals(username)) {
			sPref.edit().remove(PassportConst.KEY_LAST_USERNAME).commit();
		}
		LinkedList<String> users = getUsers();
		users.remove(username);
		return saveUsers(users);
	}

	/**
	 * Writes the list back as a JSON array string; returns false if serialising throws.
	 */
	protected Boolean saveUsers(LinkedList<String> users) {
		try {
			String jsonStr = new JSONArray(users).toString();
			return sPref.edit().putString(PassportConst.KEY_ALL_LOGIN_USERS, jsonStr)
					.commit();
		} catch (Exception e) {
			return false;
		}
	}
	// 添加游客信息
	protected void addGuestUser(String username, String password, String uid) {
		// 保存游客信息
		sGuestPref
				.edit()
				.putString(PassportConst.KEY_GUEST_USER_NAME, username)
				.commit();
		// Each value is committed separately; the uid written here is what getGuestUid later
		// compares against.
		sGuestPref
				.edit()
				.putString(PassportConst.KEY_GUEST_USER_PWD, password)
				.commit();
		sGuestPref.edit().putString(PassportConst.KEY_GUEST_UID, uid)
				.commit();
		//清除游客实名状态
		NB.getInstance().setGuestAuthentication(false);
	}

	/**
	 * Kept in its own plain SharedPreferences file, not in the guest store.
	 */
	protected void setIsGuest(Boolean isGuest){
		sContext.getSharedPreferences("NB_IS_GUEST", Context.MODE_PRIVATE).edit().putBoolean("NB_IS_GUEST",isGuest).commit();
	}
	protected void setLoginType(String loginType){
		// Read back by getLastLoginType and checked by loginIng and by the timer on each tick.
		sGuestPref.edit().putString("NB_LOGIN_TYPE",loginType).commit();
	}
	/**
	 * 手机绑定以及更换完成
	 */
	protected void phoneBindFinish(String uid, String phoneBindNumber,Boolean isShowAuthentication,Boolean isMandatory) {
		//触发游客判断
		if (getGuestUid().equals(uid) && (phoneBindNumber != null && !phoneBindNumber.equals(""))){
		addUser(phoneBindNumber,getGuestUserPwd(),true);
		setIsGuest(false);
		setLoginType(normalLogin);
		if (isShowAuthentication){
			// Opens authentication for the guest uid with the tips text from NB.
			showGuestAuthentication(isMandatory,true,getGuestUid(),NB.getInstance().getRealAuthTips());
		}
		}
	}
	/**
	 * For the stored guest uid, marks authentication as done in NB and promotes the guest's saved
	 * name and password to a normal last user.
	 */
	protected  void guestAuthenticationFinish(String uid ){
		//触发游客判断
		if (getGuestUid().equals(uid)){
			NB.getInstance().setGuestAuthentication(true);
			addUser(getGuestUserName(),getGuestUserPwd(),true);
			setIsGuest(false);
			setLoginType(normalLogin);
		}
	}
	protected void setGuestUseTime(long guestUseTime){
		//统计游戏体验时间，毫秒
		sGuestPref.edit().putLong("guestUseTime",guestUseTime).commit();
	}
	/**
	 * guestTime[0] is the total allowance in ms and later entries are prompt points. The schedule
	 * is saved only once (IS_GUEST_TIME_SAVED), so later lists do not replace it.
	 */
	protected  void  guestCDTimerStart(List<Long> guestTime,long guestStatisticalTime){
		//游客未实名且有体验时间配置时才启动计时
		if (guestTime != null && guestTime.size() > 0 && !NB.getInstance().getGuestAuthentication()){
			if(!sGuestPref.getBoolean("IS_GUEST_TIME_SAVED",false)){
				Log.d(TAG, "\u6e38\u5ba2\u65f6\u95f4\u6570\u7ec4\u672a\u4fdd\u5b58\uff0c\u4fdd\u5b58\u4e2d...");
				try {
					// Each value is saved twice: under KEY_GUEST_TIME plus the value as the prompt
					// time, and under the value alone as a shown flag starting at 0.
					for(int i =0;i < guestTime.size();i++){
						//保存实名认证提示时长
						sGuestPref.edit().putLong(PassportConst.KEY_GUEST_TIME+String.valueOf( guestTime.get(i)),guestTime.get(i)).commit();
						//保存实名认证是否弹出状态，0为没有操作
						sGuestPref.edit().putLong(String.valueOf(guestTime.get(i)),0).commit();
					}
					//已经保存过啦
					sGuestPref.edit().putBoolean("IS_GUEST_TIME_SAVED",true).commit();
				}catch (Exception e){

				}

			}
			//游客体验总时长
			long guestAllTime = guestTime.get(0);
			//判断游客体验时间已经被使用完了
			if(guestAllTime <= getGuestUseTime()){
				Log.d(TAG, "\u6e38\u5ba2\u4f53\u9a8c\u65f6\u95f4\u7ed3\u675f,\u76f4\u63a5\u5f39\u51fa\u5f3a\u5236\u5b9e\u540d\u8ba4\u8bc1");
				showGuestAuthentication(true,true,getGuestUid(),NB.getInstance().getRealAuthTips());
				return;
			}
			// A non-positive tick interval falls back to 10000 ms.
			if (guestStatisticalTime <= 0){
				//设置默认的计时器刷新时间为10s
				guestStatisticalTime = 10000;
			}
			//体验期间已经使用了的时间
			final long finalUseTime =getGuestUseTime();
			//剩余时间
			final long timeRemaining = guestAllTime - finalUseTime;
			// If a timer already exists this call only saves the schedule; the running timer keeps
			// its original duration.
			if (guestCDTimer == null){
				guestCDTimer = new CountDownTimer(timeRemaining, guestStatisticalTime) {
					/*
					 *millisUntilFinished 距离倒计时结束剩余的毫秒数
					 */
					@Override
					public void onTick(long millisUntilFinished) {
						//计算当前体验时长
						if (!NB.getInstance().getGuestAuthentication() && !getLastLoginType().equals(normalLogin)){
						// Example: allowance 3600000, stored 600000, so remaining is 3000000; at
						// millisUntilFinished 1190000, useTime is 1810000 and the total is
						// 2410000.
						long useTime =  timeRemaining - millisUntilFinished;
						long useAllTime = finalUseTime + useTime;
						//保存游客已经使用的时长
						setGuestUseTime(useAllTime);
						Log.d(TAG, "\u5012\u8ba1\u65f6\u5269\u4f59\u65f6\u95f4:"+millisUntilFinished +" ; \u6e38\u5ba2\u4f53\u9a8c\u65f6\u95f4\u603b\u548c:"+useAllTime);
						// Starts at 1 to skip the allowance entry; a point fires once, when the
						// total first passes it, and its flag is set to 1. With a point of
						// 1800000, the remaining time shown is (3600000 − 1800000) / 1000 / 60 =
						// 30 minutes.
						for(int i =1;i<guestTime.size();i++) {
							try {
								//获取实名提示时间
								long guestPromptTime =  sGuestPref.getLong(PassportConst.KEY_GUEST_TIME + String.valueOf(guestTime.get(i)) , 0);
								//获取实名认证是否弹出过
								long isPrompt =  sGuestPref.getLong(String.valueOf(guestTime.get(i)) , 0);
								//存在弹出时间点、认证提示未弹出过、且体验时长已超过该时间点时弹出
								if (guestPromptTime > 0 && isPrompt == 0 && useAllTime >guestPromptTime ){
									Log.d(TAG, (guestPromptTime/1000) + "\u79d2\uff1a\u73b0\u5728\u8be5\u5f39\u51fa\u5b9e\u540d\u6846\u4e86\uff01\u4f53\u9a8c\u603b\u65f6\u95f4\uff1a" + useAllTime);
									showGuestAuthentication(false,true,getGuestUid(),"\u6839\u636e\u56fd\u5bb6\u76f8\u5173\u89c4\u5b9a\uff0c\u7f51\u7edc\u6e38\u620f\u7528\u6237\u9700\u4f7f\u7528\u6709\u6548\u8eab\u4efd\u8bc1\u8fdb\u884c\u5b9e\u540d\u8ba4\u8bc1\uff0c\u672a\u5b9e\u540d\u524d\u60a8\u7684\u6e38\u620f\u4f53\u9a8c\u65f6\u95f4\u4ec5\u5269"+ (guestAllTime - guestPromptTime)/1000/60 +"\u5206\u949f\u3002 \n\u60a8\u53ef\u5148\u8865\u5145\u4ee5\u4e0b\u5b9e\u540d\u4fe1\u606f\uff1a");
									//记录为提示过
									sGuestPref.edit().putLong(String.valueOf(guestTime.get(i)),1).commit();
								}
							}catch (Exception e1){
								// A read error stops checking the remaining points for this tick
								// only.
								break;
							}
							}
					}else {
							Log.d(TAG,"\u68c0\u6d4b\u53d1\u73b0\u73b0\u5728\u6e38\u5ba2\u5df2\u5b9e\u540d\u6216\u8005\u73b0\u5728\u5df2\u4e0d\u662f\u6e38\u5ba2\u8d26\u53f7\uff0c\u8ba1\u65f6\u5668\u5173\u95ed\uff0c\u4e0d\u518d\u8ba1\u65f6");
							guestCDTimer.cancel();
						}
					}

					@Override
					public void onFinish() {
						//存入游客总体验时长，设置时长+1为防止stop没有进入倒计时
						setGuestUseTime(guestAllTime+1);
						Toast.makeText(sContext, "\u6e38\u5ba2\u4f53\u9a8c\u65f6\u95f4\u7ed3\u675f\uff01", Toast.LENGTH_SHORT).show();
						Log.d(TAG, "\u6e38\u5ba2\u4f53\u9a8c\u7ed3\u675f\uff01");
						showGuestAuthentication(true,true,getGuestUid(),NB.getInstance().getRealAuthTips());
					}
				}.start();
			}
		}else {
			Log.d(TAG,"\u6e38\u5ba2\u5df2\u5b9e\u540d\u6216\u6e38\u5ba2\u4f53\u9a8c\u65f6\u95f4\u4e3a\u7a7a\uff0c\u8ba1\u65f6\u5668\u505c\u6b62\u542f\u52a8");
		}
	}
	/**
	 * Replaces the current dialog with the authentication dialog; isMandatory and isGuest are
	 * passed through unchanged.
	 */
	protected  void  showGuestAuthentication(Boolean isMandatory,Boolean isGuest, String uid, String msg){
		NBUtils.log(TAG, "showGuestAuthentication");
		if (sCurrDialog.isShowing()) sCurrDialog.dismiss();
		sCurrDialog = new NBAuthentication(sContext,isGuest,isMandatory,uid,msg);
		sCurrDialog.show();
	}
	/**
	 * 保存当前同意协议状态
	 *
	 * @param agreeAgreement
	 */
	protected void setAgreeAgreement(boolean agreeAgreement) {
		// Stored in its own plain SharedPreferences file and read by isAgreeAgreement, which
		// defaults to false.
		sContext.getSharedPreferences("agreeAgreement", Context.MODE_PRIVATE).edit().putBoolean("agreeAgreement", agreeAgreement).commit();
	}

	/**
	 * 获取保存当前同意协议状态
	 */
	protected boolean isAgreeAgreement() {
		return sContext.getSharedPreferences("agreeAgreement", Context.MODE_PRIVATE).getBoolean("agreeAgreement", false);
	}
	/*
	 * 获取保存的当前是否为游客状态
	 */
	protected  boolean isGuest(){
		// Defaults to true, so a device with no stored flag counts as a guest.
		return  sContext.getSharedPreferences("NB_IS_GUEST", Context.MODE_PRIVATE).getBoolean("NB_IS_GUEST",true);
	}
	protected String lastUser() {
		return sPref.getString(PassportConst.KEY_LAST_USERNAME, "");
	}

	/**
	 * Callers treat "" as no saved password.
	 */
	protected String getPwd(String username) {
		return sPwdPref.getString(username, "");
	}

	/**
	 * 获取保存游客的uid
	 */
	protected String getGuestUid(){
		return sGuestPref.getString(PassportConst.KEY_GUEST_UID,"");
	}
	/**
	 * 获取保存的游客的用户名密码
	 */
	protected String getGuestUserName(){
		return sGuestPref.getString(PassportConst.KEY_GUEST_USER_NAME,"");
	}
	protected String getGuestUserPwd(){
		return sGuestPref.getString(PassportConst.KEY_GUEST_USER_PWD,"");
	}
	protected long getGuestUseTime(){
		// Accumulated guest play time in ms, 0 before any tick.
		return sGuestPref.getLong("guestUseTime",0);
	}
	protected  String getLastLoginType(){
		return  sGuestPref.getString("NB_LOGIN_TYPE","");
	}

	// 账号对应token
	protected boolean addToken(String username, String token) {
		// Keys the token by KEY_LOGIN_TOKEN followed by the username, matching getToken and
		// clearToken.
		return sLoginToken.edit()
				.putString(PassportConst.KEY_LOGIN_TOKEN + username, token)
				.commit();
	}

	/**
	 * Used by logout only when no guest uid is stored.
	 */
	protected Boolean clearLastUser() {
		return sPref.edit().remove(PassportConst.KEY_LAST_USERNAME).commit();
	}

	protected Boolean clearPwd(String username) {
		return sPwdPref.edit().remove(username).commit();
	}

	protected boolean clearToken(String username) {
		return sLoginToken.edit()
				.remove(PassportConst.KEY_LOGIN_TOKEN + username)
				.commit();
	}
	protected String getToken(String username) {
		return sLoginToken.getString(PassportConst.KEY_LOGIN_TOKEN
				+ username, "");
	}
}
