/*
 * Shows a draggable floating button in its own window attached to the host Activity, kept as one
 * shared instance that close() discards. show() waits for the Activity's window token on the main
 * Handler and then adds the inflated view. Touches drag it within the screen. On release, a short
 * press counts as a click (open a URL or a popup), and a Timer slides the button to the nearer
 * side. A delayed message then pushes it half off-screen. The position is written to
 * SecurePreferences 3 s after release and read back when the next instance is built. The image
 * views, contexts, stickRightX and isNearLeft are static, so every instance shares them.
 */
package com.belsano.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBUtils;
import com.securepreferences.SecurePreferences;

import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

public class PassportFloatView {


    /**
     * Set by show() before the view is actually added, since the token runnable adds it later, and
     * cleared only by close(); it stops show() from scheduling a second add.
     */
    public static boolean ISSHOW = false;
    /**
     * A press shorter than this many milliseconds, measured from ACTION_DOWN, counts as a click in
     * isOnClickEvent.
     */
    private static final int TOUCH_TIME_THRESHOLD = 150;

    private final static String TAG = "NBPOP";

    /**
     * The shared instance; getInstance creates it and close() clears it so the next getInstance
     * builds a fresh one.
     */
    private static PassportFloatView mFloatingLayer;

    /**
     * Static so showRedPoint, hideRedPoint and popImageShow work without an instance; they act on
     * the views of the most recently constructed instance.
     */
    private static ImageView iv, pop;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;
    private View mPopView;
    private static Context mContext;
    private static Activity sContext;

    private static SecurePreferences sPref;
    private FloatingLayerListener mListener;
    private GetTokenRunnable mGetTokenRunnable;

    private Handler mHandler = new Handler();

    private long mLastTouchDownTime;

    /**
     * 屏幕宽度
     */
    private int mWidth;

    /**
     * 屏幕高度
     */
    private int mHeight;

    /**
     * 手指在屏幕上的X坐标
     */
    private float mPrevX;

    /**
     * 手指在屏幕上的Y坐标
     */
    private float mPrevY;

    /**
     * 手指拖动时的X坐标
     */
    private float xMoveInScreen;

    /**
     * 手指拖动时的Y坐标
     */
    private float yMoveInScreen;

    /**
     * 手指按下的X坐标
     */
    private float xDownInScreen;

    /**
     * 手指按下的Y坐标
     */
    private float yDownInScreen;

    /**
     * 显示浮标每次刷新位置的定时器
     */
    private Timer mAnimationTimer;

    /**
     * 浮标贴边动画任务
     */
    private AnimationTimerTask mAnimationTask;

    /**
     * 两次获取窗口token的间隔毫秒数
     */

    private int mGetTokenPeriodTime = 500;

    /**
     * 浮标每次刷新的毫秒数
     */
    private int mAnimationPeriodTime = 16;

    /**
     * 手指按下的时间
     */
    private BigDecimal mStartClickTime;

    /**
     * x of the button after the last right-side half-hide; ACTION_UP compares x with it to tell a
     * tap on the half-hidden right-side button from a drag.
     */
    private static float stickRightX;

    private boolean isMove = false;

    private WindowManager.LayoutParams halfPopLayoutParams;


    /**
     * Time of the last click that was acted on; isFastDoubleClick updates it only for accepted
     * clicks.
     */
    private long lastClickTime;


    /**
     * 浮标是否靠近屏幕左侧
     */

    private static boolean isNearLeft = true;


    /**
     * The context must be an Activity, since the cast fails otherwise.
     */
    private PassportFloatView(Context context) {
        mContext = context;
        sContext = (Activity) context;
        sPref = new SecurePreferences(sContext, null);

        // The view must exist and mLayoutParams must be filled before initDrag's listener or the
        // queued half-hide can read them.
        initView();
        initWindowManager();
        initLayoutParams();
        initDrag();
        sendMsgToHidePop();
    }

    /**
     * Only the first call's context is used; later calls return the same instance until close()
     * clears it.
     */
    public static PassportFloatView getInstance(Context context) {
        if (mFloatingLayer == null) {
            synchronized (PassportFloatView.class) {
                if (mFloatingLayer == null) {
                    mFloatingLayer = new PassportFloatView(context);
                }
            }
        }
        return mFloatingLayer;
    }

    @SuppressLint("InflateParams")
    private void initView() {
        final LayoutInflater inflater = (LayoutInflater) sContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Layout and ids are looked up by name at run time through NBResFinder;
        // popImageShow(false) then loads the static image.
        mPopView = inflater.inflate(NBResFinder.getId(mContext, "layout", "passport_floating_view"), null);
        iv = mPopView.findViewById(NBResFinder.getId(mContext, "id", "barRed"));
        pop = (ImageView) mPopView.findViewById(NBResFinder.getId(mContext, "id", "pop"));
        popImageShow(false);

    }

    /**
     * 初始化windowManager
     */
    private void initWindowManager() {
        mWindowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * 初始化布局参数
     */
    private void initLayoutParams() {

        /** 获取屏幕宽度*/
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        mWidth = dm.widthPixels;

        /** 获取屏幕高度 */
        mHeight = mContext.getResources().getDisplayMetrics().heightPixels;

        // An attached-dialog window needs the Activity window's token, which GetTokenRunnable
        // fills in before addView. Not-focusable leaves key input with the Activity, and no-limits
        // lets the window sit partly off-screen for the half-hide.
        mLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);

        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        // Restores the saved position. A positive saved x means it was last saved on the right, so
        // 70 px are taken off and isNearLeft is set false. The Y sentinel 9999000 means nothing
        // was saved, and integer division places it at two thirds of the height, e.g. 1920 / 6 * 4
        // = 1280.
        int lpX = getLayoutParamX();
        int lpY = getLayoutParamY();
        mLayoutParams.x = lpX > 0 ? lpX - 70 : lpX;
        mLayoutParams.y = lpY == 9999000
                ? mHeight / 6 * 4 : lpY;

        if (lpX > 0) {
            isNearLeft = false;
        }

    }

    private void setLayoutParamXY(int lpx, int lpy) {
        // Each key is committed separately and synchronously; this runs on the save Timer's
        // thread, not the UI thread.
        sPref.edit().putInt("LayoutParamX", lpx).commit();
        sPref.edit().putInt("LayoutParamY", lpy).commit();
    }

    /**
     * 初始化拖动效果
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initDrag() {

        mPopView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastTouchDownTime = System.currentTimeMillis();

                        // Cancels a pending half-hide and a slide still running, so the button
                        // stays fully visible and only the next release's slide moves it.
                        handler.removeMessages(1);
                        if (mAnimationTimer != null) mAnimationTimer.cancel();

                        // Raw screen coordinates are used so that moving the window itself does
                        // not distort the next delta.
                        mPrevX = motionEvent.getRawX();
                        mPrevY = motionEvent.getRawY();

                        xDownInScreen = mPrevX;
                        yDownInScreen = mPrevY;

                        mStartClickTime = BigDecimal
                                .valueOf(System.currentTimeMillis());
                        break;
                    case MotionEvent.ACTION_MOVE:

                        float curX = motionEvent.getRawX();
                        float curY = motionEvent.getRawY();

                        float moveDeltaX = curX - mPrevX;
                        float moveDeltaY = curY - mPrevY;

                        // Float deltas go into int fields, so the compound assignment truncates.
                        // For example, x 100 plus 3.7 gives 103, and the fraction is lost because
                        // mPrevX is reset to the raw position.
                        mLayoutParams.x += moveDeltaX;
                        mLayoutParams.y += moveDeltaY;

                        mPrevX = motionEvent.getRawX();
                        mPrevY = motionEvent.getRawY();

                        xMoveInScreen = mPrevX;
                        yMoveInScreen = mPrevY;


                        /** 防止浮标拖出屏幕 */
                        if (mLayoutParams.x < 0) {
                            mLayoutParams.x = 0;
                        }
                        // The right limit keeps the whole view on screen. The bottom limit keeps
                        // two view heights clear, e.g. screen 1920 and view 120 give a maximum y
                        // of 1680.
                        if (mLayoutParams.x > (mWidth - mPopView.getWidth())) {
                            mLayoutParams.x = mWidth - mPopView.getWidth();
                        }

                        if (mLayoutParams.y < 0) {
                            mLayoutParams.y = 0;
                        }
                        if (mLayoutParams.y > (mHeight - mPopView.getHeight() * 2)) {
                            mLayoutParams.y = mHeight - mPopView.getHeight() * 2;
                        }
                        try {
                            mWindowManager.updateViewLayout(mPopView, mLayoutParams);
                        } catch (Exception e) {
                            Log.d(TAG, e.toString());
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {

                        /**
                         * 发送点击浮标事件结果
                         */
                        if (isOnClickEvent()) {
                            // Within 500 ms of an accepted click the action is skipped, but the
                            // listener below is still told of the click.
                            if (!isFastDoubleClick()) {

                                Log.d("BELSANO -->HuChiFloatView", "点击悬浮球 ");
                                // With the switch on, the URL is opened with ACTION_VIEW. An empty
                                // URL only shows a toast, and any exception from starting the
                                // activity is swallowed.
                                if (ConstSDK.IS_SWITCH_LFF) {
                                    try {
                                        if (ConstSDK.LFF_KEFU_URL.equals("")) {
                                            Toast.makeText(sContext, "lff kf null !", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            Uri content_url = Uri.parse(ConstSDK.LFF_KEFU_URL);
                                            intent.setData(content_url);
                                            sContext.startActivity(intent);
                                        }
                                    } catch (Exception e) {

                                    }
                                } else {
                                    //打开个人中心页面

                                    NB.getInstance().getLeftPopupWindows().showAtLocation(
                                            sContext.getWindow().getDecorView(), Gravity.LEFT, 0, 0);

                                    popImageShow(false);
                                }
                            }
                            if (mListener != null) {
                                mListener.onClick();
                            }
                        }

                        // Equality holds only when the button is released at its right-side
                        // half-hidden spot without being dragged. Taking off half the width undoes
                        // hidePop's shift, e.g. view 120 moves x from 1020 back to 960. The hide
                        // is then queued again, and it returns without animating or saving.
                        if (mLayoutParams.x == stickRightX) {

                            //为了隐藏后点击浮标居中心
                            mLayoutParams.x = mLayoutParams.x - mPopView.getWidth() / 2;
                            mWindowManager.updateViewLayout(mPopView, mLayoutParams);
                            sendMsgToHidePop();
                            return false;
                        }

                        // A new Timer is made on each release; the previous one was cancelled on
                        // ACTION_DOWN.
                        mAnimationTimer = new Timer();
                        mAnimationTask = new AnimationTimerTask();
                        mAnimationTimer.schedule(mAnimationTask, 0, mAnimationPeriodTime);
                        // The half-hide comes 2.5 s after release; a slide of about ten 16 ms
                        // steps has ended well before then.
                        sendMsgToHidePop();

                        // Saves the position 3 s later, after the edge animation (a step every
                        // 16 ms) has had time to finish.
                        Timer timer = new Timer();
                        TimerTask savePositionTask = new TimerTask() {

                            @Override
                            public void run() {
                                // This runs after the 2.5 s half-hide, so the saved x is the
                                // half-hidden one. Left gives a negative x, which is restored as
                                // is. Right gives x plus half the width, which is positive, so the
                                // next start takes 70 px off.
                                setLayoutParamXY(mLayoutParams.x, mLayoutParams.y);
                                timer.cancel();   // its one task has run; the thread ends
                            }
                        };
                        timer.schedule(savePositionTask, 3000);

                        break;
                    }
                }

                return false;
            }
        });
    }


    /**
     * A click is rejected when it comes under 500 ms after the last accepted one; rejected clicks
     * do not move the window forward.
     */
    private boolean isFastDoubleClick() {
        long currentTime = System.currentTimeMillis();
        long timeD = currentTime - lastClickTime;
        if (timeD < 500) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    /**
     * 显示浮标
     */
    public void show() {
        Log.d(TAG, "show =" + ISSHOW);
        if (!ISSHOW) {
            mGetTokenRunnable = new GetTokenRunnable(sContext);
            // The first token attempt is delayed 500 ms, because the Activity's decor view may not
            // have a window token yet.
            mHandler.postDelayed(mGetTokenRunnable, 500);
            ISSHOW = true;
        }
    }


    /**
     * 移除浮标
     */
    public void close() {
        Log.d(TAG, "close =" + ISSHOW);
        try {
            if (ISSHOW) {
                // Removes the window right away, tells the listener, and drops the shared
                // instance; the static image views keep their last references.
                mWindowManager.removeViewImmediate(mPopView);
                ISSHOW = false;
                if (null != mListener) {
                    mListener.onClose();
                }
                if (mFloatingLayer != null) {
                    mFloatingLayer = null;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * 隐藏浮标
     */
    public void hide() {
        if (mPopView != null) {
            Log.d(TAG, "hide ");
            // Only the visibility changes; the window stays added, and display() makes it visible
            // again.
            mPopView.setVisibility(View.INVISIBLE);
        } else {
            Log.d(TAG, "null_hide");
        }
    }


    /**
     * 显示浮标
     */
    public void display() {
        if (null != mPopView) {
            mPopView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示barRed图标
     */
    public static void showRedPoint() {
        if (null != iv) {
            iv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏barRed图标
     */
    public static void hideRedPoint() {
        if (null != iv) {
            iv.setVisibility(View.GONE);
        }
    }


    /**
     * 显示悬浮球浮标
     *
     * @param isBlink true: gif, false static
     */
    public static void popImageShow(boolean isBlink) {
        // Loads the animated or the static image URL from NB into the pop view, with a bundled
        // drawable if loading fails; any exception thrown while setting up the load is only
        // logged.
        if (pop != null) {
            try {
                Glide.with(sContext)
                        .load(isBlink ? NB.getInstance().getPopGfImageUrl()
                                : NB.getInstance().getPopImageUrl())
                        .error(NBResFinder.getId(mContext, "drawable", "nb_wm_img_move"))
                        .into(pop);
            } catch (Exception e) {
                NBUtils.log(TAG, "Glide加载悬浮球图片出现了错误，其中popImgUrl：" +
                        NB.getInstance().getPopImageUrl() + "/pop:" + pop);
            }
        }
    }

    /**
     * 设置浮标事件监听器
     *
     * @param listener 浮标事件监听器实例
     */
    public PassportFloatView setListener(FloatingLayerListener listener) {
        // The listener is stored only while a shared instance exists, and the return is that
        // instance, which is null after close().
        if (mFloatingLayer != null) {
            mListener = listener;
        }
        return mFloatingLayer;
    }

    /**
     * 浮标事件监听器
     */
    public interface FloatingLayerListener {

        void onShow();

        void onClick();

        void onClose();

    }

    /**
     * Queues a what=1 message 2.5 s ahead; ACTION_DOWN removes every pending what=1, so a touch
     * cancels any queued half-hide.
     */
    public void sendMsgToHidePop() {
        Message mymsg = new Message();
        mymsg.what = 1;
        handler.sendMessageDelayed(mymsg,
                2500);
    }


    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                hidePop();
            }
        }
    };


    private void hidePop() {
        // This is the same object as mLayoutParams, not a copy, so the half-hide also changes the
        // position that drags and saves use.
        halfPopLayoutParams = mLayoutParams;

        // On the left, half the view goes past the edge, e.g. view 120 gives x = -60. On the
        // right, x grows by half the width and is kept in stickRightX, e.g. 960 becomes 1020.
        if (isNearLeft) {
            halfPopLayoutParams.x = -mPopView.getWidth() / 2;
        } else {
            halfPopLayoutParams.x = halfPopLayoutParams.x + mPopView.getWidth() / 2;
            stickRightX = halfPopLayoutParams.x;
        }

        try {
            mWindowManager.updateViewLayout(mPopView, halfPopLayoutParams);
        } catch (Exception e) {
            Log.d(TAG, "mWindowManager.updateViewLayout 出错，e :" + e.toString());
        }
    }

    private int getLayoutParamX() {
        // Default 0 places the button at the left edge when nothing is saved.
        return sPref.getInt("LayoutParamX", 0);
    }

    private int getLayoutParamY() {
        // 9999000 is the "nothing saved" value that initLayoutParams checks for.
        return sPref.getInt("LayoutParamY", 9999000);
    }

    /**
     * Polls for the Activity's window token and adds the view once a token is found. It then
     * clears mActivity, so any later run returns at once.
     */
    class GetTokenRunnable implements Runnable {

        private Activity mActivity;

        /**
         * Failed attempts so far; the retries post mGetTokenRunnable, which is this same object,
         * so the count builds up across runs.
         */
        int count = 0;

        /**
         * initialize
         *
         * @param activity
         */
        public GetTokenRunnable(Activity activity) {
            this.mActivity = activity;
        }

        @Override
        public void run() {
            if (this.mActivity == null) {
                return;
            }
            IBinder token = null;
            try {
                token = this.mActivity.getWindow().getDecorView().getWindowToken();

            } catch (Exception e) {
            }
            if (token != null) {
                try {
                    //把token赋值给LayoutParams，然后通过WindowManager添加view
                    mLayoutParams.token = token;

                    if (null != mWindowManager && null != mPopView && null != mLayoutParams) {
                        mWindowManager.addView(mPopView, mLayoutParams);
                    }

                    this.mActivity = null;
                    return;

                } catch (Exception e) {

                }
            }
            /*
            Get Token Fail
             */
            count++;
            // Each failure clears the token and retries every 500 ms while count is under 10. That
            // makes ten attempts at most, the last about 5000 ms after show() (500 + 9 × 500).
            mLayoutParams.token = null;
            if (count < 10) {
                if (null != mLayoutParams) {
                    mHandler.postDelayed(mGetTokenRunnable, mGetTokenPeriodTime);
                }
            }
        }
    }

    /**
     * 显示悬浮球浮标方式(向左侧或者右侧移动)
     */
    class AnimationTimerTask extends TimerTask {
        /**
         * 浮标的目标X值
         */
        int mDestX;

        /**
         * 浮标每次移动的步长
         */
        int mStepX;

        /**
         * The side is chosen by the screen's midpoint, and each step is a tenth of the distance.
         * For example, width 1080, view 120 and x 700 give dest 960 and step (1080 - 700) / 10 =
         * 38. On the left, x 300 gives dest 0 and step -30. isNearLeft is also set here for
         * hidePop.
         */
        public AnimationTimerTask() {
            /** 根据浮标位置决定向屏幕左侧或右侧贴边移动 */
            if (mLayoutParams.x > mWidth / 2) {
                isNearLeft = false;
                mDestX = mWidth - mPopView.getWidth();
                mStepX = (mWidth - mLayoutParams.x) / 10;
            } else {
                isNearLeft = true;
                mDestX = 0;
                mStepX = -(mLayoutParams.x / 10);
            }
        }

        /**
         * Runs on the Timer thread: it changes mLayoutParams there and posts the window update to
         * the main Handler.
         */
        @Override
        public void run() {
            // When the remaining distance is within one step, or the step is zero (under 10 px to
            // go), it snaps to the target. This stops it overshooting or looping forever.
            if (mStepX == 0 || Math.abs(mDestX - mLayoutParams.x) <= Math.abs(mStepX)) {
                mLayoutParams.x = mDestX;
            } else {
                mLayoutParams.x += mStepX;
            }
            try {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            mWindowManager.updateViewLayout(mPopView, mLayoutParams);
                        } catch (Exception ignored) {
                        }
                    }
                });
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }

            // Once the target is reached, both this task and its Timer are cancelled, which ends
            // the Timer's thread.
            if (mLayoutParams.x == mDestX) {
                mAnimationTask.cancel();
                mAnimationTimer.cancel();
            }
        }
    }

    /**
     * 判断本次触摸是否为点击（按下到抬起的时间小于阈值）
     *
     * @return true 为点击事件
     */
    protected boolean isOnClickEvent() {
        // Compares the current time with the ACTION_DOWN time, so it is meaningful only on
        // ACTION_UP or ACTION_CANCEL.
        return System.currentTimeMillis() - mLastTouchDownTime < TOUCH_TIME_THRESHOLD;
    }

}
