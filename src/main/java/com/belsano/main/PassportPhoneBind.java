/*
 * Shows a non-cancelable dialog in which a signed-in user binds a phone number to the account
 * identified by uid and token. The get-code button posts the trimmed number with codetype "bind".
 * On a 200 reply the network callback passes the server's delay to mHandler, which disables the
 * button and runs a countdown that re-enables it. The bind button posts the SMS code, number, uid,
 * token and a replace flag. A 300 reply opens a yes/no prompt whose positive button resends with
 * replace "1", and on a 200 reply guest accounts also report the binding to Passport before the
 * dialog closes.
 */
package com.belsano.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBResFinder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassportPhoneBind extends Dialog{
	
	private EditText mPhoneNumber;
	private EditText mAuthCode;
	private Button mGetCode;
	private Handler mHandler;

	/**
	 * Holds the number last submitted by phoneBind, which the success callback reads when
	 * reporting a guest binding; the get-code listener uses its own local copy instead.
	 */
	private String sPNumber = "";	// 手机号
	private String mUid;	// uid
	private String mToken;	// token
	/**
	 * When true, a successful bind is also reported through Passport.phoneBindFinish; otherwise
	 * the dialog only toasts and closes.
	 */
	private boolean isGuest = false;
	/**
	 * The Activity passed to the constructor; toasts and resource lookups use it.
	 */
	private Activity sContext;
	/**
	 * The context is cast to Activity at once, so passing any other kind of Context throws
	 * ClassCastException here; isGuest is auto-unboxed, so a null Boolean throws
	 * NullPointerException.
	 */
	public PassportPhoneBind(Context context,String uid,String token,Boolean isGuest) {
		super(context);
		sContext = (Activity) context;
		mUid = uid;
		mToken = token;
		this.isGuest = isGuest;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because Android rejects feature
		// requests once content is added.
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back presses and outside taps do not close this dialog; only closeBtn or a 200 bind
		// result dismisses it.
		setCancelable(false);
		// Layout, view and drawable IDs are resolved by name at run time through NBResFinder, so
		// these names must match the resources packaged with the app.
		setContentView(NBResFinder.getId(sContext, "layout", "passport_phone_bind"));
		
		mGetCode = (Button) this.findViewById(NBResFinder.getId(sContext, "id", "btGetCode"));	
		mGetCode.setOnClickListener(btGetCodeClick());
		//点击绑定按钮
		this.findViewById(NBResFinder.getId(sContext, "id", "BindBtn")).setOnClickListener(bindClick());
		//画面的关闭按钮
		this.findViewById(NBResFinder.getId(sContext, "id", "closeBtn")).setOnClickListener(closeBtnClick());
		//手机号
		mPhoneNumber = (EditText) this.findViewById(NBResFinder.getId(sContext, "id", "etPhoneNumber"));
		//输入的验证码
		mAuthCode = (EditText) this.findViewById(NBResFinder.getId(sContext, "id", "etAuthCode"));

		//验证码发送成功后开始倒计时
		mHandler = new Handler() {
			// The no-argument Handler binds to the looper of the thread running onCreate, so the
			// button changes below run on the UI thread whichever thread posts the message.
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 200) {
					int delayTimer = msg.getData().getInt("delay");
					mGetCode.setClickable(false);
					mGetCode.setEnabled(false);
					mGetCode.setBackgroundResource(NBResFinder.getId(sContext, "drawable", "btn_getcode_shape2"));
					// The delay in seconds becomes milliseconds with a one-second tick; for
					// example, a delay of 60 gives about sixty ticks, while a missing delay
					// (optInt yields 0) finishes almost at once and re-enables the button.
					new CountDownTimer(delayTimer*1000, 1000) {
						@SuppressLint("SetTextI18n")
						@Override
						public void onTick(long millisUntilFinished) {

							// Integer division truncates the remaining time to whole seconds, so
							// 42500 ms shows 42, and every tick moves focus back to the code
							// field.
							mGetCode.setText(millisUntilFinished / 1000+"\u79d2\u540e\u53ef\u91cd\u65b0\u83b7\u53d6");
							mAuthCode.requestFocus();
						}

						@Override
						public void onFinish() {
							// Undoes the four changes made before the timer started: clickable,
							// enabled, label and background.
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
	
	// 绑定手机号，replace为"1"时替换已绑定的手机号
	private void phoneBind(String replace){
		// The fields are read at call time, so the replace retry sends whatever code and number
		// the fields hold when the user confirms.
		String sPAuthCode = mAuthCode.getText().toString();
		sPNumber = mPhoneNumber.getText().toString().trim();
		// Any value other than "1" is sent as "0": bindClick passes "0" and the replace prompt
		// passes "1".
		if(!replace.equals("1")){
			replace = "0";
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("smscode", sPAuthCode);
		params.put("mobile", sPNumber);
		params.put("uid", mUid);
		params.put("token", mToken);
		params.put("replace", replace);
		NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.PHONE_BIND, NBHTTP.getCommonReqParams(params), new NBHTTPResult(){
			@Override
			public void onSuccess(JSONObject result) {
				// A reply without a data object is sent to onFailed even when its code is 200, and
				// onFailed's own null check then shows the fixed error toast.
				JSONObject data = result.optJSONObject("data");
				if(data == null){
					onFailed(result);
					return;
				}
 				String msg = result.optString("msg");
				// 200 means bound, 300 means the account already has another number and the user
				// is asked whether to replace it, and every other code toasts the server message.
				switch (result.optInt("code")) {
 				case 200: //绑定成功
					Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
					// Only guest accounts report the new number to Passport; other accounts just
					// close the dialog.
					if(isGuest){
						// 绑定成功
						Passport.getInstance().phoneBindFinish(mUid,sPNumber, false,false);
					}
					PassportPhoneBind.this.dismiss();
					break;
				case 406:
					Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
					break;
 				case 300:
					showReplacePhoneDialog(msg);
					break;
				default:
					Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
					break; 
				}
			}

			@Override
			public void onFailed(JSONObject result) {
 				JSONObject data = result.optJSONObject("data");
				if(data == null){
					Toast.makeText(sContext, "\u624b\u673a\u53f7\u7ed1\u5b9a\u5f02\u5e38", Toast.LENGTH_SHORT).show();
					return;
				}
 				String msg = result.optString("msg");
				int code = result.optInt("code");
 				// A 300 here also opens the replace prompt, so the offer appears whether the
 				// server's reply arrives on the success path or the failure path.
 				switch (code) {
				case 200: //绑定成功
					Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
					PassportPhoneBind.this.dismiss();
				case 300: //已经绑定了其他手机号,替换绑定手机号
					showReplacePhoneDialog(msg);
					break;
				case 406:
					Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
					break;
 
				default:
					Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
					break; 
				}
				
			}
		});
		
	}
	
	// 替换手机号弹窗
	private void showReplacePhoneDialog(String msg){
		// Not cancelable, so the user must pick one of the two buttons; the negative button does
		// nothing, and the positive one reruns phoneBind with replace "1".
		new AlertDialog.Builder(sContext)
		.setMessage(msg)
		.setNegativeButton("\u5426", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		})
		.setPositiveButton("\u662f", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 替换绑定手机号
				phoneBind("1");
			}
		}).setCancelable(false).create().show();
	}
	
	/********************************************** onClick *************************************************************/
	private View.OnClickListener bindClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//绑定手机号
				phoneBind("0");
			}
		};
	}

	private View.OnClickListener btGetCodeClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This local variable shadows the field, so requesting a code never changes the
				// number that phoneBind reports.
				String sPNumber = mPhoneNumber.getText().toString().trim();

 				Map<String, String> params = new HashMap<String, String>();
 				params.put("codetype", "bind");		// bind: 绑定	login：登录
 				params.put("mobile", sPNumber);
				NBHTTP.getInstance().post(PassportConst.SDK_HOST + PassportConst.PHONE_CODE, NBHTTP.getCommonReqParams(params), new NBHTTPResult(){
					@Override
					public void onSuccess(JSONObject result) {
						JSONObject data = result.optJSONObject("data");
						if(data == null){
							onFailed(result);
							return;
						}
						int code = result.optInt("code");
						// The delay comes only from the data object and becomes 0 when that field
						// is missing.
						int delayTimer = data.optInt("delay");
						String msg = result.optString("msg");
						switch (code) {
						case 200:
							// The countdown is started by posting to mHandler instead of touching
							// the button in this callback, which keeps the view changes on the UI
							// thread.
							Message message = new Message();
							message.what = code;
							Bundle bundle = new Bundle();
							bundle.putInt("delay", delayTimer);
							message.setData(bundle);
							mHandler.sendMessage(message);
							Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
							break;
						case 401:
                            Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
                            break;
                        case 402:
                            Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
                            break;
                        case 406:
                            Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
                            break;
						default:
							Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
							break;
						}
					}

					@Override
					public void onFailed(JSONObject result) {
						String msg = result.optString("msg");
						// Code 999 is replaced by fixed local text; any other code shows the
						// server's msg, which optString turns into "" when it is absent.
						if(result.optInt("code") == 999){
							msg = "\u83b7\u53d6\u9a8c\u8bc1\u7801\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5(999)";
						}
						Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
					}
				});

			}
		};
	}
	//关闭
	private View.OnClickListener closeBtnClick() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes without binding and without notifying Passport.
				PassportPhoneBind.this.dismiss();
			}
		};
	}
}
