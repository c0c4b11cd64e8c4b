/*
 * Shows a real-name verification dialog, either to hold back a login or payment result or to ask a
 * guest to verify. The first constructor stores a result and pay info with a response type: 1 for
 * login, 2 for payment. Closing or backing out hands them back through NB's loginInterception or
 * payInterception, and a successful submission does the same before dismissing. The submit button
 * posts the name, ID number and uid to the real-auth endpoint. When the uid is the stored guest
 * uid, success also marks guest verification finished in Passport.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBResult;

import java.util.HashMap;

import org.json.JSONObject;

public class NBAuthentication extends Dialog {

    /**
     * Static and set by every constructor, so it holds the activity of the most recently built
     * dialog, which is used for resource lookups and toasts.
     */
    private static Activity sContext;
    private boolean isMandatory = false;
    private boolean isGuest = false;
    private TextView mShutdown;
    private TextView mCommit;
    /**
     * 1 resumes a held login result and 2 a held payment. The guest constructor leaves it 0, so
     * closing that dialog only dismisses it.
     */
    private int mResponseType = 0;
    private String msg = "";
    private String uid = "";

    private NBResult belsanoResult;
    private NBPayInfo payInfo;

    //登录/支付结果拦截
    public NBAuthentication(Context context, Boolean isMandatory, NBResult belsanoResult, NBPayInfo payInfo,
                            int mResponseType, String uid, String msg) {
        super(context);
        sContext = (Activity) context;
        this.isMandatory = isMandatory;
        this.mResponseType = mResponseType;
        this.belsanoResult = belsanoResult;
        this.payInfo = payInfo;
        this.msg = msg;
        this.uid = uid;
    }

    //游客实名认证
    public NBAuthentication(Context context, Boolean isGuest, Boolean isMandatory, String uid, String msg) {
        super(context);
        sContext = (Activity) context;
        this.isGuest = isGuest;
        this.isMandatory = isMandatory;
        this.msg = msg;
        this.uid = uid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancelable off, the default back and outside-touch handling cannot close the
        // dialog. It closes only through the close button, the back branch in onKeyDown or a
        // successful submit.
        setCancelable(false);
        setContentView(NBResFinder.getId(sContext, "layout", "nb_authentication"));

        TextView tvMsg = findViewById(NBResFinder.getId(sContext, "id", "authenticationMsgTv"));
        // The layout's default text stays when msg is null or empty.
        if (msg != null && !msg.equals("") && tvMsg != null) {
            tvMsg.setText(msg);
        }

        mShutdown = findViewById(NBResFinder.getId(sContext, "id", "go_Shutdown"));
        // Hiding the close button, together with onKeyDown passing keys straight through, leaves a
        // successful submission as the only way out of mandatory mode.
        if (isMandatory) {
            mShutdown.setVisibility(View.GONE);
        }

        mShutdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mResponseType == 1) {
                    NB.getInstance().loginInterception(belsanoResult);
                }

                if (mResponseType == 2) {

                    // A guest who has not finished verification loses the intercepted payment: the
                    // held result and pay info are dropped and the paying flag is cleared. Any
                    // other uid gets the payment resumed.
                    if (Passport.getInstance().getGuestUid().equals(uid) && !NB.getInstance().getGuestAuthentication()) {
                        belsanoResult = null;
                        payInfo = null;
                        NB.getInstance().setPaying(false);
                    } else {
                        NB.getInstance().payInterception(belsanoResult, payInfo);
                    }

                }

                dismiss();
            }
        });


        mCommit = findViewById(NBResFinder.getId(sContext, "id", "commit"));
        mCommit.setOnClickListener(commitClick());
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Mandatory mode skips the resume logic, and the default handling then leaves the dialog
        // open because it is not cancelable.
        if (isMandatory) return super.onKeyDown(keyCode, event);

        // Back mirrors the close button: it resumes or drops the held result, then dismisses.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (mResponseType == 1) {
                NB.getInstance().loginInterception(belsanoResult);
            }

            if (mResponseType == 2) {

                if (Passport.getInstance().getGuestUid().equals(uid) && !NB.getInstance().getGuestAuthentication()) {
                    belsanoResult = null;
                    payInfo = null;
                    NB.getInstance().setPaying(false);
                } else {
                    NB.getInstance().payInterception(belsanoResult, payInfo);
                }

            }

            dismiss();
        }
        return super.onKeyDown(keyCode, event);
    }


    private View.OnClickListener commitClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText eName = (EditText) findViewById(NBResFinder.getId(sContext, "id", "nb_name"));
                EditText idNumberEdit = (EditText) findViewById(NBResFinder.getId(sContext, "id", "IDnumber"));
                // Fields are sent as typed. The server judges them, and its msg is shown in both
                // outcomes.
                String name = eName.getText().toString();
                String idNumber = idNumberEdit.getText().toString();

                HashMap<String, String> params = new HashMap<>();
                params.put("rn_name", name);
                params.put("rn_id", idNumber);
                params.put("pf_uid", uid);
                // The request carries rn_name, rn_id and pf_uid, plus the common parameters NBHTTP
                // adds.
                NBHTTP.getInstance().post(ConstNB.API_HOST + ConstNB.API_REAL_AUTH,
                        NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                // 认证成功后继续处理被拦截的登录/支付结果

                                if (mResponseType == 1) {
                                    NB.getInstance().loginInterception(belsanoResult);
                                }

                                if (mResponseType == 2) {
                                    NB.getInstance().payInterception(belsanoResult, payInfo);
                                }

                                // isGuest covers the guest constructor. The uid match covers an
                                // intercepted login or payment made by the stored guest.
                                if (isGuest || Passport.getInstance().getGuestUid().equals(uid)) {
                                    Passport.getInstance().guestAuthenticationFinish(uid);
                                }

                                Toast.makeText(sContext, result.optString("msg"), Toast.LENGTH_SHORT).show();
                                dismiss();
                            }

                            @Override
                            public void onFailed(JSONObject result) {
                                // On failure the dialog stays open, so the user can correct the
                                // fields and submit again.
                                Toast.makeText(sContext, result.optString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        });

            }
        };
    }

}
