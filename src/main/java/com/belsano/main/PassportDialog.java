package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsano.helper.NBResFinder;

public class PassportDialog extends Dialog {
    private static final String TAG = "PassportDialog";

    private Button bt1, bt2;
    private TextView tvDialogMessage;
    private RelativeLayout dialogTitle;
    private boolean isReplaceButtonColor = false;

    private static Activity sContext;

    private String dialogMessage, dialogBt1, dialogBt2, TitleMessage;

    public PassportDialog(Context context, String TitleMessage, String dialogMessage, String dialogBtYes, String dialogBtNo, boolean isReplaceButtonColor) {

        super(context);
        this.sContext = (Activity) context;
        this.dialogMessage = dialogMessage;
        this.dialogBt1 = dialogBtYes;
        this.dialogBt2 = dialogBtNo;
        this.isReplaceButtonColor = isReplaceButtonColor;
        this.TitleMessage = TitleMessage;
    }

    interface onLister {
        void yesCallback();

        void noCallback();
    }

    private PassportDialog.onLister lister;

    void setListener(PassportDialog.onLister lister) {
        this.lister = lister;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setContentView( NBResFinder.getId(sContext, "layout", "passport_dialog"));
        dialogTitle = (RelativeLayout) findViewById(NBResFinder.getId(sContext, "id", "dialogTitle"));
        TextView tv = (TextView) findViewById(NBResFinder.getId(sContext, "id", "dialogTitleMessage"));
        if ( TitleMessage != null && !TitleMessage.equals("") ) {
            dialogTitle.setVisibility(View.VISIBLE);
            tv.setText(TitleMessage);
        } else {
            dialogTitle.setVisibility(View.GONE);
        }
        tvDialogMessage = (TextView) findViewById(NBResFinder.getId(sContext, "id", "dialogMessage"));

        bt1 = (Button) findViewById(NBResFinder.getId(sContext, "id", "dialogYES"));
        bt2 = (Button) findViewById(NBResFinder.getId(sContext, "id", "dialogNO"));

        if (dialogBt1.equals("".trim())) {
            bt1.setVisibility(View.GONE);
        }

        if (dialogBt2.equals("".trim())) {
            bt2.setVisibility(View.GONE);
        }

        if (isReplaceButtonColor == true) {
            bt1.setBackgroundResource(NBResFinder.getId(sContext, "drawable", "bg_reg_btn"));
            bt2.setBackgroundResource(NBResFinder.getId(sContext, "drawable", "bg_qreg_btn"));
        }

        tvDialogMessage.setText(dialogMessage);

        bt1.setText(dialogBt1);
        bt2.setText(dialogBt2);
        bt1.setOnClickListener(yesOnClickListener());
        bt2.setOnClickListener(noOnClickListener());
    }

    private View.OnClickListener noOnClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                lister.noCallback();
            }
        };
    }

    private View.OnClickListener yesOnClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
               lister.yesCallback();
            }
        };
    }
}
