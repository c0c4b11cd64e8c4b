/*
 * Shows the second step of password recovery as a dialog offering a phone number, a mail address
 * or both, chosen by the code given at construction. onCreate inflates the layout by name through
 * NBResFinder, wires the three click targets and hides the row that does not apply. Tapping a row
 * hands its value to Passport.showRetrievePwdBVerify with 0 for phone or 1 for mail, while the
 * back area and the Back key return to Passport's login view.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsano.helper.NBResFinder;

/**
 * Passport忘记密码2-主弹层
 *
 */
public class PassportRetrievePwdB extends Dialog {
    private static final String TAG = "PassportRetrievePwdB";
    private int mCode;
    private TextView mailTv;
    private TextView phoneTV;
    private String mPhone;
    private String mMail;
    /**
     * Static, so each new instance overwrites it for every other one; all resource lookups in
     * onCreate go through it, and the constructor's cast throws ClassCastException when the
     * context is not an Activity.
     */
    private static Activity sContext;
    private RelativeLayout mailRelativeL;
    private RelativeLayout phoneRelativeL;

    public PassportRetrievePwdB(Context context, int code, String phone, String mail) {
        super(context);
        sContext = (Activity) context;
        mCode = code;
        mPhone = phone;
        mMail = mail;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Must run before setContentView, which fixes the window features; Android throws if it is
        // requested afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancelling off, Back and outside taps do not close the dialog by themselves, so
        // leaving goes through onKeyDown and the back area.
        setCancelable(false);
        setContentView(NBResFinder.getId(sContext, "layout", "passport_retrieve_pwd_b"));
        findViewById(NBResFinder.getId(sContext, "id", "retrievePwdRelativeL")).setOnClickListener(retrievePwdBackClick());
        mailRelativeL = findViewById(NBResFinder.getId(sContext, "id", "mailRelativeL"));
        phoneRelativeL = findViewById(NBResFinder.getId(sContext, "id", "phoneRelativeL"));
        mailRelativeL.setOnClickListener(mailRelativeLClick());
        phoneRelativeL.setOnClickListener(phoneRelativeLClick());

        mailTv = findViewById(NBResFinder.getId(sContext, "id", "mailTextv"));
        phoneTV = findViewById(NBResFinder.getId(sContext, "id", "phoneTextv"));
        View mailView = findViewById(NBResFinder.getId(sContext, "id", "mailView"));
        View phoneView = findViewById(NBResFinder.getId(sContext, "id", "phoneView"));


        // 0 keeps only the phone row, 1 only the mail row, and any other value fills and shows
        // both; for example code 1 shows just the mail text and hides the phone row and its view.
        switch (mCode) {
            case 0:
                mailRelativeL.setVisibility(View.GONE);
                phoneTV.setText(mPhone);
                mailView.setVisibility(View.GONE);
                break;
            case 1:
                phoneRelativeL.setVisibility(View.GONE);
                mailTv.setText(mMail);
                phoneView.setVisibility(View.GONE);
                break;
            default:
                phoneTV.setText(mPhone);
                mailTv.setText(mMail);
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Asks Passport for the login view before passing the key on; the dialog is not
        // cancelable, so super does not close it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Passport.getInstance().showLoginView();
        }
        return super.onKeyDown(keyCode, event);
    }

    private View.OnClickListener mailRelativeLClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Passport.getInstance().showRetrievePwdBVerify(1, mMail);
            }
        };
    }

    private View.OnClickListener phoneRelativeLClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Passport.getInstance().showRetrievePwdBVerify(0, mPhone);
            }
        };
    }


    private View.OnClickListener retrievePwdBackClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Passport.getInstance().showLoginView();
            }
        };
    }
}
