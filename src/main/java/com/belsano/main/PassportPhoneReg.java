/*
 * Shows a non-cancelable dialog for logging in or registering with a phone number and SMS code.
 * isPhoneReg only changes the title and button text, because both modes post the same request. The
 * get-code button requests a code with codetype "login" and, on 200, passes the server delay to
 * mHandler for the button countdown. The main button posts the code and number to the fast-login
 * endpoint behind a loading indicator. On 200 the account is saved and login success is reported
 * to Passport, keyed by the returned username or, when that is empty, the phone number. The back
 * key, the back button and a tap on the root layout all return to Passport's login view, and two
 * text links open policy pages in a browser.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBResFinder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassportPhoneReg extends Dialog {

	private EditText mPhoneNumber;
	private EditText mAuthCode;
	private Button mGetCode;
	private Handler mHandler;
	private TextView privacyAgreementTv;
	private TextView registrationAgreementTv;
	/**
	 * Set on each login tap, and used as the saved account name and token key when the server
	 * returns no username.
	 */
	private String sPNumber = "";	// 手机号
	
	/**
	 * Read only in onCreate, to relabel the title and the main button.
	 */
	private boolean isPhoneReg = false; 
	/**
	 * The Activity passed to the constructor, for toasts, resources and starting browser
	 * activities.
	 */
	private Activity sContext;
	/**
	 * The context is cast to Activity, so any other Context type throws ClassCastException; a null
	 * isPhoneReg fails on auto-unboxing.
	 */
	public PassportPhoneReg(Context context,Boolean isPhoneReg) {
		super(context);
		sContext = (Activity) context;
		this.isPhoneReg = isPhoneReg;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setContentView(NBResFinder.getId(sContext, "layout", "passport_phone_reg"));
		privacyAgreementTv = (TextView) this.findViewById(NBResFinder.getId(sContext, "id", "privacy_agreement_tv"));
		registrationAgreementTv = (TextView) this.findViewById(NBResFinder.getId(sContext, "id", "registration_agreement_tv"));
		privacyAgreementTv.setOnClickListener(privacyAgreementTvClick());
		registrationAgreementTv.setOnClickListener(registrationAgreementTvClick());
		//获取验证码
		mGetCode = (Button) this.findViewById(NBResFinder.getId(sContext, "id", "btGetCode"));
		mGetCode.setOnClickListener(btGetCodeClick());
		//登录按钮
		Button btn = (Button) this.findViewById(NBResFinder.getId(sContext, "id", "PhoneloginBtn"));
		btn.setOnClickListener(btRegOrLoginClick());
		// Only the labels change; the request sent by btRegOrLoginClick is the same in both modes.
		if(isPhoneReg){
			((TextView) this.findViewById(NBResFinder.getId(sContext, "id", "phoneLoginTextV"))).setText("\u624b\u673a\u53f7\u6ce8\u518c");
			btn.setText("\u7acb\u5373\u6ce8\u518c");
		}
		//左上角返回按钮
		this.findViewById(NBResFinder.getId(sContext, "id", "backkBtn")).setOnClickListener(btBackClick());
		// 空白处返回
		this.findViewById(NBResFinder.getId(sContext, "id", "phoneRegRelativeL")).setOnClickListener(phoneRegBackClick());
		
		//手机号
		mPhoneNumber = (EditText) this.findViewById(NBResFinder.getId(sContext, "id", "etPhoneNumber"));
		//输入的验证码
		mAuthCode = (EditText) this.findViewById(NBResFinder.getId(sContext, "id", "etAuthCode"));

		//验证码发送成功后开始倒计时
		mHandler = new Handler() {
			// The Handler is bound to the looper of the thread running onCreate, so the button
			// changes run on the UI thread even when a network callback posts the message.
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 200) {
					int delayTimer = msg.getData().getInt("delay");
					mGetCode.setClickable(false);
					mGetCode.setEnabled(false);
					mGetCode.setBackgroundResource(NBResFinder.getId(sContext, "drawable", "btn_getcode_shape2"));
					// The delay seconds become milliseconds with one-second ticks, and the label
					// shows whole seconds left, for example 42 when 42500 ms remain; onFinish
					// restores all four button settings.
					new CountDownTimer(delayTimer*1000, 1000) {

						@Override
						public void onTick(long millisUntilFinished) {
							mGetCode.setText(millisUntilFinished / 1000+"\u79d2\u540e\u53ef\u91cd\u65b0\u83b7\u53d6");
							mAuthCode.requestFocus();
						}

						@Override
						public void onFinish() {
							mGetCode.setClickable(true);
							mGetCode.setText("\u83b7\u53d6\u9a8c\u8bc1\u7801");
							mGetCode.setEnabled(true);
							mGetCode.setBackgroundResource(NBResFinder.getId(sContext, "drawable", "btn_getcode_shape1"));
						}
					}.start();
				}
			}
		};
	}
	
	/**
	 * Back asks Passport for the login view and still reaches super; setCancelable(false) keeps
	 * the default back handling from cancelling this dialog.
	 */
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 在当前对话框中按返回, 直接返回passport对话框
			Passport.getInstance().showLoginView();
		}

		return super.onKeyDown(keyCode, event);
	}
	
	
	private View.OnClickListener btBackClick() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Passport.getInstance().showLoginView();
			}
		};
	}
	private View.OnClickListener btGetCodeClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This local variable shadows the field, so requesting a code leaves the number
				// used for saving the account unchanged.
				String sPNumber = mPhoneNumber.getText().toString().trim();

 				Map<String, String> params = new HashMap<String, String>();
 				// Requests a code of type "login", where the bind dialog sends "bind".
 				params.put("codetype", "login");		// bind: 绑定	login：登录
 				params.put("mobile", sPNumber);
				NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.PHONE_CODE, NBHTTP.getCommonReqParams(params), new NBHTTPResult(){
					@Override
					public void onSuccess(JSONObject result) {
						JSONObject data = result.optJSONObject("data");
						// A reply without a data object is treated as a failure and toasts the
						// top-level msg.
						if(data == null){
							onFailed(result);
							return;
						}
						int code = result.optInt("code");
						int delayTimer = data.optInt("delay");
						String msg = result.optString("msg");
						switch (code) {
						case 200:
							Message message = new Message();
							message.what = code;
							Bundle bundle = new Bundle();
							bundle.putInt("delay", delayTimer);
							message.setData(bundle);
							mHandler.sendMessage(message);
							Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
							break;
						case 406:
							Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
							break;
						case 401:
							Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
							break;
						case 402:
							Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
							break;
						// Unlike the bind dialog, unlisted codes show nothing to the user here.
						default:
							break;
						}
					}

					@Override
					public void onFailed(JSONObject result) {
						String msg = result.optString("msg");
						if(result.optInt("code") == 999){
							msg = "\u83b7\u53d6\u9a8c\u8bc1\u7801\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5(999)";
						}
						Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
					}
				});	
			}
		};
	}
	
	// 手机号登录注册
	private View.OnClickListener btRegOrLoginClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String sPAuthCode = mAuthCode.getText().toString();
				sPNumber = mPhoneNumber.getText().toString().trim();

				 
 				Map<String, String> params = new HashMap<String, String>();
 				params.put("smscode", sPAuthCode);
 				params.put("mobile", sPNumber);
				// The loading indicator appears before the post, and both callbacks hide it first,
				// so it closes whatever the outcome.
				NBLoading.getInstance().setLabel("\u767b\u5f55\u4e2d...").show();
				NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.PHONE_FAST_LOGIN, NBHTTP.getCommonReqParams(params), new NBHTTPResult(){
					@Override
					public void onSuccess(JSONObject result) {
						NBLoading.getInstance().hide();
						JSONObject data = result.optJSONObject("data");
						if(data == null){
							onFailed(result);
							return;
						}
 						// On this path msg is read from the data object, while onFailed reads it
 						// from the top level of the reply.
 						String msg = data.optString("msg");
						int code = result.optInt("code");
						String uid = data.optString("uid");
						String token = data.optString("token");
						String password = data.optString("password");
						String username = data.optString("username");
						String mobilePhone = data.optString("mobile_bind");
						switch (code) {
 						case 200: //验证成功  登录成功
							// optString gives "" for a missing username. In that case the phone
							// number becomes the saved account, loginSuccess receives false, and
							// the token is stored under that number; otherwise the username is
							// saved, true is passed, and no token is stored.
							if(username.equals("")){ //没有用户名时以手机号作为账号保存
								Passport.getInstance().addUser(sPNumber, password, true);
								Passport.getInstance().loginSuccess(uid, token,false,mobilePhone);
								Passport.getInstance().addToken(sPNumber, token);
							}else{
								Passport.getInstance().addUser(username, password, true);
								Passport.getInstance().loginSuccess(uid, token,true,mobilePhone);
							}
							break;
						case 406:
							Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
							break;
						// Codes other than 200 and 406 close the loading indicator and show
						// nothing.
						default:
							break;
						}
					}

					@Override
					public void onFailed(JSONObject result) {
						NBLoading.getInstance().hide();
						String msg = result.optString("msg");
						Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		};
	}
	
	private View.OnClickListener phoneRegBackClick() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Passport.getInstance().showLoginView();
			}
		};
	}
	private View.OnClickListener privacyAgreementTvClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The URL is API_HOST, the policy path and GAME_ID joined together; if no activity
				// can handle the VIEW intent, startActivity throws, and the empty catch turns the
				// tap into a no-op.
				try{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(ConstNB.API_HOST + ConstNB.PRIVACY_POLICY_URL + ConstNB.GAME_ID));
					sContext.startActivity(intent);
				}catch(Exception e){
				}
			}
		};
	}
	private View.OnClickListener registrationAgreementTvClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same as the privacy link, but with the registration policy path.
				try{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(ConstNB.API_HOST + ConstNB.REGISTER_POLICY_URL + ConstNB.GAME_ID));
					sContext.startActivity(intent);
				}catch(Exception e){
				}
			}
		};
	}
}
