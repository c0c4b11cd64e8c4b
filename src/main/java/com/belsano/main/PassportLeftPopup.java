/*
 * Shows a 320 dp side popup that pairs a list of menu rows with a WebView. Tapping a row records
 * it as selected in the NB singleton and clears its red dot. It then either opens customer service
 * through PassportQiYu or loads the URL at the same index into the WebView. Row data and URLs come
 * from the caller or, when null, from NB. The WebView watches navigations for marker strings and
 * passes their query values to Passport. Show and hide are reported to a listener, the activity
 * window is dimmed by animation, and five quick taps on a hidden view open a dialog of diagnostic
 * values.
 */
package com.belsano.main;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.belsano.helper.NBMsa;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBUtils;

import java.util.List;

public class PassportLeftPopup extends PopupWindow {

    private View mMenuView;
    private Context context;
    private Activity activity;
    private List<PassportLeftPopupItemResp> listData;
    /**
     * Parallel to listData: the row at position i loads mUrl[i] through loadNewUrl, so the array
     * must follow the list's order.
     */
    private String[] mUrl;

    private PassportLeftPopupListAdapter adapter;

    /**
     * May be null; each call site checks it before use.
     */
    private PassportLeftPopupListener listener;
    private ListView lv;
    private ImageView im;
    private WebView wv;

    public PassportLeftPopup(Activity context, List<PassportLeftPopupItemResp> listData, String[] url, PassportLeftPopupListener listener) {
        super(context);
        this.context = context;
        this.activity = context;
        this.listener = listener;
        this.listData = listData;
        this.mUrl = url;
        // A null argument falls back to NB's copy. If either value is still null, init() is
        // skipped, so the popup gets no content view and lv, wv and adapter stay null.
        if (this.listData == null) this.listData = NB.getInstance().getListData();
        if (this.mUrl == null) this.mUrl = NB.getInstance().getLeftPopupUrl();
        if (this.listData != null && this.mUrl != null) init();
    }


    private void init() {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Resource ids are looked up by name through NBResFinder at runtime, not through R
        // constants, so the layout and ids must exist under exactly these names.
        mMenuView = inflater.inflate(NBResFinder.getId(this.context,"layout","passport_left_pop"), null);
        this.setContentView(mMenuView);
        this.setAnimationStyle(NBResFinder.getId(this.context,"style","AnimationLeftFade"));

        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Width is fixed in dp and converted to pixels. At density 1.5, 320 dp becomes 480 px;
        // height fills the parent.
        this.setWidth(dpToPx(this.context,320.0f));
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setFocusable(true);
        // A transparent background drawable leaves only the inflated layout visible.
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        this.setBackgroundDrawable(dw);
        im = (ImageView) mMenuView.findViewById(NBResFinder.getId(this.context,"id","mm_im_back"));
        lv = (ListView) mMenuView.findViewById(NBResFinder.getId(this.context,"id","mm_ListV"));
        wv = (WebView) mMenuView.findViewById(NBResFinder.getId(this.context,"id","mm_WebV"));

        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            // The touch y is relative to mMenuView, compared against the top of the nbmm child.
            // With menuTop 200, a release at y 150 dismisses; a release at y 250 does nothing.
            int menuTop = mMenuView.findViewById(NBResFinder.getId(context,"id","nbmm")).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < menuTop) {
                        dismiss();
                        // Only this path restores the window alpha after dismissing; the back
                        // image calls dismiss() alone.
                        setWindowAlpha(false);
                    }
                }
                // Returning true consumes every touch on the root view, not just the dismissing
                // ones.
                return true;
            }
        });

        // The list is set up first so the stored selected index equals the default index that
        // webInit then loads. The highlighted row and the first page agree.
        listviewInit();
        webInit(NB.getInstance().getListViewDefaultI());

        mMenuView.findViewById(NBResFinder.getId(this.activity,"id","nb_tv_hidden")).setOnClickListener(hiddenClick());
    }


    @Override
    public void dismiss() {
        // The listener is notified after the window is gone, for every dismiss path, including the
        // back image and outside taps.
        super.dismiss();
        if (listener != null) listener.onHide();
        Log.d("NB", "##### 侧滑隐藏 pop");
    }


    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Only this overload notifies the listener; other show methods inherited from PopupWindow
        // do not.
        super.showAtLocation(parent, gravity, x, y);
        if(listener!=null)listener.onShow();
        Log.d("NB", "##### 侧滑显示 pop");
    }

    private void listviewInit() {
        adapter = new PassportLeftPopupListAdapter(context, listData);
        lv.setAdapter(adapter);
        lv.setSelector(NBResFinder.getId(context, "color", "nb_mm_listview_item"));
        // Each new popup resets the stored selection to the default row. The adapter reads this
        // value when choosing row backgrounds.
        NB.getInstance().setLeftPopupClickI(NB.getInstance().getListViewDefaultI());
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing the dot calls notifyDataSetChanged, which makes the adapter redraw with
                // the newly stored index.
                hideRed(position);
                NB.getInstance().setLeftPopupClickI(position);
                //如果点击客服，就直接跳转到客服
                if (!NB.getInstance().getKefuAppkey().equals("")
                        && NB.getInstance().getKefuI() == position) {
                    PassportQiYu.getInstance().QiYuOnClick();
                } else {
                    loadNewUrl(position);
                }
            }
        });
    }

    /**
     * Errors are swallowed, so an out-of-range position, or an adapter never built because init()
     * was skipped, leaves the call without effect.
     */
    private void hideRed(int position) {
        try {
            listData.get(position).setShowRedPoint(false);
            // The adapter shares listData, so changing the item flag and notifying is enough to
            // redraw the dot.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    public void showRed(int position) {
        try {
            listData.get(position).setShowRedPoint(true);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    public void showKefuRed() {
        try {
            // The kefu row index comes from NB; the outer try only adds a second guard around
            // showRed's own catch.
            showRed(NB.getInstance().getKefuI());
        } catch (Exception e) {
        }
    }

    public void hideKefuRed() {
        try {
            hideRed(NB.getInstance().getKefuI());
        } catch (Exception e) {
        }
    }

    private void webInit(int defaultIndex) {
        //WebView参数设置
        WebSettings webSettings = wv.getSettings();
        webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        // setMixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        wv.getSettings().setJavaScriptEnabled(true); //支持js
        wv.setBackgroundColor(Color.TRANSPARENT);//设置背景色
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("belsano_g6x2hmsw_succ")) {
                    Uri uri = Uri.parse(url);
                    String uid = uri.getQueryParameter("uid");
                    String mobile = uri.getQueryParameter("mobile");
                    // Binding completes only when the uid in the URL matches the current guest
                    // uid. A missing uid parameter is null and never equals it.
                    if (Passport.getInstance().getGuestUid().equals(uid))
                        Passport.getInstance().phoneBindFinish(uid, mobile, false, false);
                }
                if (url.contains("belsano_u0ippw2q_succ")) {
                    Uri uri = Uri.parse(url);
                    String uid = uri.getQueryParameter("uid");
                    Passport.getInstance().guestAuthenticationFinish(uid);
                }
                if (url.contains("belsano_ym58f8jg_succ")) {
                    Uri uri = Uri.parse(url);
                    String uid = uri.getQueryParameter("uid");
                    String isForce = uri.getQueryParameter("force");
                    // A missing or empty force value becomes "0". Only the exact string "1"
                    // forces, so force=true counts as not forced.
                    if (isForce == null || isForce.equals("")) isForce = "0";
                    Passport.getInstance().showGuestAuthentication(
                            isForce.equals("1"),
                            Passport.getInstance().getGuestUid().equals(uid),
                            uid, "");
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // The default row's URL is loaded as soon as the WebView is configured.
        loadNewUrl(defaultIndex);
    }

    private void loadNewUrl(int index) {
        // The index is a list position and is used on mUrl without a bounds check.
        if (mUrl == null || wv == null) return;
        wv.loadUrl(mUrl[index]);
    }

    public void setWindowAlpha(boolean isOpen) {
        // ValueAnimator needs API 11, so older devices skip dimming altogether.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
        // The cast holds because the constructor only accepts an Activity.
        final Window window = ((Activity) context).getWindow();
        final WindowManager.LayoutParams lp = window.getAttributes();
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        ValueAnimator animator;
        // Opening fades the activity window from alpha 1 to 0.5 over 400 ms; closing runs the
        // reverse.
        if (isOpen) animator = ValueAnimator.ofFloat(1f, 0.5f);
        else animator = ValueAnimator.ofFloat(0.5f, 1f);

        animator.setDuration(400);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                lp.alpha = alpha;
                window.setAttributes(lp);
                // onShow fires on every animation frame while the popup is showing, so listeners
                // receive it repeatedly, not once.
                if (listener != null && isShowing()) listener.onShow();
            }
        });
        animator.start();
    }

    private int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 320 dp at density 2.75 is
        // 880.5, which becomes 880.
        return (int) (dp * scale + 0.5f);
    }

    //连续快速点击隐藏入口，显示调试信息
    private long[] mHits = new long[5];
    /**
     * Must match the length of mHits, because the array is recreated with this size after a
     * successful trigger.
     */
    private final int COUNTS = 5;
    /**
     * All five taps must fall within this 4000 ms window.
     */
    private final long DURATION = 4 * 1000;

    private View.OnClickListener hiddenClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Shifts the tap times left so the oldest drops out and the last slot frees up
                    // for this tap.
                    System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);//把从第二位至最后一位之间的数字复制到第一位至倒数第一位
                    mHits[mHits.length - 1] = SystemClock.uptimeMillis();//记录每次点击的时间
                    // With taps at 0, 1000, 2000, 3000 and 3500 ms, the oldest (0) is not before
                    // 3500 - 4000, so the dialog opens. If the fifth tap came at 4500, 0 < 500 and
                    // it returns.
                    if (mHits[0] < (SystemClock.uptimeMillis() - DURATION)) return;
                    // Clearing the history means a sixth tap needs four more taps before the
                    // dialog can reopen.
                    mHits = new long[COUNTS];//重新初始化数组
                    // Joins device identifiers, account ids, build and channel details, configured
                    // SDK values and hosts into one newline-separated text. The same text is
                    // shown, copied and shared.
                    final String data = "udid:"+ NBUtils.getSPUuid(activity)+"\n"
                            +"uid:"+NB.getInstance().getPFUid()+"\n"
                            +"cp_uid:"+NB.getInstance().getCPUid()+"\n"
                            +"oaid:"+ NBMsa.getOAID(activity)+"\n"
                            +"imei1:"+ NBUtils.getImei1(activity)+"\n"
                            +"imei2:"+ NBUtils.getImei2(activity)+"\n"
                            +"meid:"+ NBUtils.getMeid(activity)+"\n"
                            +"game_id:"+ConstNB.GAME_ID+"\n"
                            +"game_ver:"+NBUtils.getVersion(activity)+"\n"
                            +"game_code:"+ NBUtils.getVersionCode(activity)+"\n"
                            +"chid:"+ NBUtils.getCHID(activity)+"\n"
                            +"bundle_id:"+ NBUtils.getBundleID(activity)+"\n"
                            +"TOUTIAO_APPID:"+ConstSDK.TOUTIAO_APPID+"\n"
                            +"GDT_ID:"+ConstSDK.GDT_ID+"\n"
                            +"GDT_KEY:"+ConstSDK.GDT_KEY+"\n"
                            +"KS_ID:"+ConstSDK.KS_ID+"\n"
                            +"KS_APP_NAME:"+ConstSDK.KS_APP_NAME+"\n"
                            +"IS_TT_REAL_AMOUNT:"+ ConstSDK.IS_TT_REAL_AMOUNT+"\n"
                            +"IS_GDT_REAL_AMOUNT:"+ ConstSDK.IS_GDT_REAL_AMOUNT+"\n"
                            +"IS_KS_REAL_AMOUNT:"+ ConstSDK.IS_KS_REAL_AMOUNT+"\n"
                            +"NB_KEFU_QQ:"+ConstSDK.NB_KEFU_QQ+"\n"
                            +"API_HOST:"+ ConstNB.API_HOST+"\n"
                            +"EVENT_HOST:"+ ConstNB.EVENT_HOST+"\n"
                            +"SDK_HOST:"+ PassportConst.SDK_HOST+"\n"
                    ;
                    AlertDialog.Builder normalDialog = new AlertDialog.Builder(context);
                    normalDialog.setMessage(data);
                    // The copy button places the text on the clipboard and confirms with a toast;
                    // failures are swallowed.
                    normalDialog.setPositiveButton("复制", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData mClipData = ClipData.newPlainText("simple text", data);
                                clipboard.setPrimaryClip(mClipData);
                                Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                            }
                        }
                    });
                    // The send button shares the text as plain text through the system chooser.
                    normalDialog.setNeutralButton("发送", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent textIntent = new Intent(Intent.ACTION_SEND);
                                textIntent.setType("text/plain");
                                textIntent.putExtra(Intent.EXTRA_TEXT,data);
                                context.startActivity(Intent.createChooser(textIntent,""));
                            }catch (Exception e){}
                        }
                    });
                    // The close button does nothing beyond the dialog's default dismissal.
                    normalDialog.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    normalDialog.show();

                } catch (Exception e) {
                }
            }
        };
    }

    /**
     * The callbacks fire from dismiss(), showAtLocation and each dimming animation frame, so
     * onShow can arrive many times per show.
     */
    public interface PassportLeftPopupListener {
        void onHide();

        void onShow();
    }


}
