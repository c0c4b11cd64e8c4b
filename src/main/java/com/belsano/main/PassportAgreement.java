/*
 * Shows a dialog the user cannot cancel, asking them to accept the registration and privacy
 * agreements. The text holds two tappable spans that open the policy pages in a viewer. The
 * buttons switch between a main state (agreement text with agree and disagree) and a reconsider
 * state (a second text with exit and think again). Agreeing records acceptance in Passport and
 * starts its login; exiting records refusal and ends the process.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsano.helper.NBResFinder;

class PassportAgreement extends Dialog {
    //服务协议Tv
    private TextView mAgreement;
    private TextView thinkAgreementTv;
    /**
     * These are the button rows for the two states; each toggle listener shows one row and hides
     * the other.
     */
    private LinearLayout isAgreeLl, isThinkLl;

    /**
     * The Activity this dialog was built on.
     */
    private Activity sContext;

    /**
     * The context is cast to Activity, so passing any other kind of Context throws
     * ClassCastException.
     */
    public PassportAgreement(@NonNull Context context) {
        super(context);
        sContext = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transparent background lets the layout draw its own shape; the no-title feature is
        // requested before setContentView, as Android requires.
        super.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps cannot dismiss the dialog, so the user must choose a
        // button.
        super.setCancelable(false);
        super.setContentView(NBResFinder.getId(sContext, "layout", "passport_agreement_dialog"));

        isAgreeLl = findViewById(NBResFinder.getId(sContext, "id", "isAgreeLl"));
        isThinkLl = findViewById(NBResFinder.getId(sContext, "id", "isThinkLl"));
        mAgreement = findViewById(NBResFinder.getId(sContext, "id", "agreementTv"));
        // This must run after agreementTv has been found, because it writes its text into
        // mAgreement.
        explanatoryTextInit();

        thinkAgreementTv = findViewById(NBResFinder.getId(sContext, "id", "thinkAgreementTv"));
        findViewById(NBResFinder.getId(sContext, "id", "noAgreementBtn")).setOnClickListener(noAgreementBtnClick());
        findViewById(NBResFinder.getId(sContext, "id", "yesAgreementBtn")).setOnClickListener(yesAgreementClick());
        findViewById(NBResFinder.getId(sContext, "id", "exitAppBtn")).setOnClickListener(exitAppBtnClick());
        findViewById(NBResFinder.getId(sContext, "id", "thinkingBtn")).setOnClickListener(thinkingBtnClick());
    }

    /**
     * 协议及隐私政策
     */
    private void explanatoryTextInit() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append("\n　　感谢您信任并使用本产品，请您务必仔细阅读并透彻理解相关条款内容，在确认充分理解并同意后使用本产品或其服务。点击同意即代表您已阅读并同意 《注册协议》 及 《隐私协议》，如果您不同意，将可能影响使用本产品及其服务。\r\n\n" +
                "　　我们将按法律法规要求，采取相应安全保护措施，尽力保护您的个人信息安全可控。\n");

        ClickableSpan clickRegistrationAgreement = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The page URL joins the API host, the registration policy path and the game
                    // id; any failure to start a viewer is swallowed, so the tap then does
                    // nothing.
                    Uri content_url = Uri.parse(ConstNB.API_HOST + ConstNB.REGISTER_POLICY_URL + ConstNB.GAME_ID);
                    intent.setData(content_url);
                    sContext.startActivity(intent);
                } catch (Exception e) {

                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the default link drawing but removes the underline.
                ds.setUnderlineText(false);
            }
        };

        ClickableSpan clickPrivacyAgreement = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(ConstNB.API_HOST + ConstNB.PRIVACY_POLICY_URL + ConstNB.GAME_ID);
                    intent.setData(content_url);
                    sContext.startActivity(intent);
                } catch (Exception e) {

                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // The spans use fixed character offsets into the text appended above, so any change to
        // that text means recalculating these numbers.
        spannableStringBuilder.setSpan(clickRegistrationAgreement, 71, 77, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(clickPrivacyAgreement, 80, 86, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        mAgreement.setText(spannableStringBuilder);
        // The white highlight sets the tint shown while a link is pressed.
        mAgreement.setHighlightColor(Color.WHITE);
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        mAgreement.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * 退出游戏按钮事件
     */
    private View.OnClickListener exitAppBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refusal is stored first, then the Activity finishes and the process is killed;
                // System.exit stops the VM if it is still running.
                Passport.getInstance().setAgreeAgreement(false);
                sContext.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        };
    }

    /**
     * 不同意按钮事件
     */
    private View.OnClickListener noAgreementBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the reconsider state by hiding the agreement text and agree row and
                // showing the second text and exit row.
                mAgreement.setVisibility(View.GONE);
                thinkAgreementTv.setVisibility(View.VISIBLE);
                isAgreeLl.setVisibility(View.GONE);
                isThinkLl.setVisibility(View.VISIBLE);

            }
        };
    }

    /**
     * 我在想想
     */
    private View.OnClickListener thinkingBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the main state, reversing what noAgreementBtnClick changed.
                mAgreement.setVisibility(View.VISIBLE);
                thinkAgreementTv.setVisibility(View.GONE);
                isAgreeLl.setVisibility(View.VISIBLE);
                isThinkLl.setVisibility(View.GONE);
            }
        };
    }


    /**
     * 同意按钮事件
     */
    private View.OnClickListener yesAgreementClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acceptance is stored before login starts; this listener does not dismiss the
                // dialog.
                Passport.getInstance().setAgreeAgreement(true);
                Passport.getInstance().loginIng();
            }
        };
    }
}
