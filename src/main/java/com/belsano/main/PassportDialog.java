/*
 * Shows a generic confirm dialog with an optional title, a message and up to two buttons, and
 * reports button taps to a Listener set by the caller. A button is hidden when its label is an
 * empty string. The title bar is hidden when the title is null or empty. A flag swaps in two
 * alternate button backgrounds. A tap never dismisses the dialog; the listener decides what
 * happens next.
 */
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

    private Button btYes, btNo;
    private TextView tvDialogMessage;
    private RelativeLayout dialogTitle;
    private boolean isReplaceButtonColor = false;

    /**
     * Static, so it always refers to the Activity of the most recently built dialog.
     */
    private static Activity sContext;

    private String dialogMessage, dialogBtYes, dialogBtNo, titleMessage;

    /**
     * Both button labels must be non-null, because onCreate calls equals on them; the title may be
     * null.
     */
    public PassportDialog(Context context, String titleMessage, String dialogMessage, String dialogBtYes, String dialogBtNo, boolean isReplaceButtonColor) {

        super(context);
        this.sContext = (Activity) context;
        this.dialogMessage = dialogMessage;
        this.dialogBtYes = dialogBtYes;
        this.dialogBtNo = dialogBtNo;
        this.isReplaceButtonColor = isReplaceButtonColor;
        this.titleMessage = titleMessage;
    }

    /**
     * yesCallback is called for the yes button and noCallback for the no button.
     */
    interface Listener {
        void yesCallback();

        void noCallback();
    }

    private PassportDialog.Listener listener;

    /**
     * Must be called before any button can be tapped, since the click handlers call the listener
     * directly.
     */
    void setListener(PassportDialog.Listener listener) {
        this.listener = listener;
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
        if ( titleMessage != null && !titleMessage.equals("") ) {
            dialogTitle.setVisibility(View.VISIBLE);
            tv.setText(titleMessage);
        } else {
            dialogTitle.setVisibility(View.GONE);
        }
        tvDialogMessage = (TextView) findViewById(NBResFinder.getId(sContext, "id", "dialogMessage"));

        btYes = (Button) findViewById(NBResFinder.getId(sContext, "id", "dialogYES"));
        btNo = (Button) findViewById(NBResFinder.getId(sContext, "id", "dialogNO"));

        if (dialogBtYes.equals("")) {
            btYes.setVisibility(View.GONE);
        }

        if (dialogBtNo.equals("")) {
            btNo.setVisibility(View.GONE);
        }

        // When set, the yes and no buttons get the bg_reg_btn and bg_qreg_btn backgrounds instead
        // of the layout's own.
        if (isReplaceButtonColor == true) {
            btYes.setBackgroundResource(NBResFinder.getId(sContext, "drawable", "bg_reg_btn"));
            btNo.setBackgroundResource(NBResFinder.getId(sContext, "drawable", "bg_qreg_btn"));
        }

        tvDialogMessage.setText(dialogMessage);

        // Labels are set even on hidden buttons; an empty label only hides the button.
        btYes.setText(dialogBtYes);
        btNo.setText(dialogBtNo);
        btYes.setOnClickListener(yesOnClickListener());
        btNo.setOnClickListener(noOnClickListener());
    }

    private View.OnClickListener noOnClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                listener.noCallback();
            }
        };
    }

    private View.OnClickListener yesOnClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
               listener.yesCallback();
            }
        };
    }
}
