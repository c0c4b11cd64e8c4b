/*
 * Connects a game to an account-and-payment flow and to three attribution SDKs
 * (GDTAction/ActionUtils, AppLog/GameReportHelper, TurboAgent), all through one lazily created
 * singleton that the game drives via BELSANOInterface. NBApplicationInit runs from
 * Application.onCreate; init then stores the game listener and chains NB.initBefore, initPFSDK
 * (Passport.sdkInit plus AppLog/TurboAgent setup) and initFinish (NB.initAfter). Login, payment
 * and logout results come back through the long-lived Passport callback set up in initPFSDK, are
 * routed through NB, and reach the game as codes 100/101 (init), 200/201 (login), 300/301 (pay),
 * 400 (logout) and 500 (exit). Every callback shares the static sContext and sGameNBResult, so
 * init must run before any other call, and the isOpen flags decide which attribution events are
 * sent later.
 */
package com.belsano.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.kwai.monitor.log.OAIDProxy;
import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;
import com.belsano.helper.NBMsa;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBPermission;
import com.belsano.helper.NBResult;
import com.belsano.helper.BELSANOInterface;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.NBUtils;
import com.qq.gdt.action.ActionUtils;
import com.qq.gdt.action.GDTAction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BELSANO implements BELSANOInterface {
    /**
     * Bound to the main looper; Passport login and pay, account switching, exit, sharing and phone
     * binding are posted here so they run on the UI thread whichever thread their caller or
     * callback uses.
     */
    public static Handler m_Handler = new Handler(Looper.getMainLooper());
    /**
     * Set only by registerListener, which casts the given Context, so the game must pass an
     * Activity or the cast throws ClassCastException.
     */
    private static Activity sContext;
    private static BELSANO sInstance = null;
    /**
     * Every result meant for the game goes to this listener; it stays null until registerListener
     * runs, so calls made before init have nowhere to report.
     */
    private static NBResult sGameNBResult = null;

    private static final String TAG = "BELSANO";
    /**
     * Same object as sContext but kept as a plain Context; AppLog.onPause/onResume use it.
     */
    private Context context;
    /**
     * Becomes true only when the initAfter callback reports 100; login checks it to decide whether
     * to start Passport login now or defer it.
     */
    private boolean isinit = false;
    /**
     * Set by login when loginBefore says to proceed but init has not finished; initFinish reads it
     * to start the deferred login.
     */
    private boolean loginPending = false;
    /**
     * Each of these three flags is set only after its SDK's init call returned without throwing,
     * and all later event reporting is gated on them, so a skipped or failed init silently drops
     * that SDK's events.
     */
    private boolean isToutiao = false;//是否开启头条
    private boolean isOpenGDT = false;//是否开启广点通
    private boolean isOpenKS = false;//是否开启快手

    /**
     * Private so that getInstance is the only way to obtain the object; all flags live on this one
     * instance.
     */
    private BELSANO() {
        super();
    }

    /**
     * 获取SDK实例
     *
     * @return SDK单例
     */
    public synchronized static BELSANO getInstance() {
        // Creates the instance on the first call and returns the same object on every later call.
        if (sInstance == null) {
            synchronized (BELSANO.class) {
                if (sInstance == null) {
                    sInstance = new BELSANO();
                }
            }
        }
        return sInstance;
    }

    /**
     * 注册SDK监听
     *
     * @param context      游戏上下文
     * @param gameNBResult 游戏的结果监听
     */
    @Override
    public void registerListener(Context context, NBResult gameNBResult) {
        // Static fields are overwritten on each call, so the most recent Activity and listener win
        // for all pending callbacks.
        sContext = (Activity) context;
        sGameNBResult = gameNBResult;
        this.context = context;
    }

    //启动的时候要先动态申请相关权限
    public void requestPermission() {
        // The request is made only when XXPermissions does not report the two permissions as held;
        // init continues right after this call, so nothing waits for the user's answer.
        if (!XXPermissions.hasPermission(sContext, Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            XXPermissions.with(sContext)
                    .constantRequest() //可设置被拒绝后继续申请，直到用户授权或者永久拒绝
                    .permission(Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .request(new OnPermission() {

                        // The grant and denial callbacks only log; no permission outcome is sent
                        // to the game.
                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            if (isAll) {
                                Log.d(TAG, "所有权限已获取");
                            } else {
                                Log.d(TAG, "部份权限申请被永久拒绝");
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            if (quick) {
                                Log.d(TAG, "权限申请被永久拒绝，需要手动授予权限");
                            }
                        }
                    });
        }
    }

    @Override
    public void init(final Context context, NBResult gameNBResult) {
        Log.d(TAG, "NBSDK开始进行初始化");
        //如果已经初始化过了 就不走下面的步骤
        if (NB.getInstance().isInited()) {
            NBUtils.log(TAG, "!!!重复初始化!!!");
            // This early reply goes to the listener passed in this call, not to sGameNBResult,
            // because registerListener is skipped on a repeated init.
            Map<String, String> gameResult = new HashMap();
            gameResult.put("pfid", NB.getInstance().getPFid());
            gameNBResult.onResult(100, gameResult);
            return;
        }
        // Must run before initBefore, because its callback and every later callback read sContext
        // and sGameNBResult.
        registerListener(context, gameNBResult);
        if (ConstSDK.IS_OPEN_PERMISSION_TO_ASK) {
            requestPermission();
        }
        // Only code 102 from initBefore continues the chain into initPFSDK; any other code ends
        // init with 101 passed to the game along with the callback's content.
        NB.getInstance().initBefore(sContext, new NBResult() {
            @Override
            public void onResult(int nbResultCode, Map<String, String> content) {
                switch (nbResultCode) {
                    case 102:
                        initPFSDK();
                        break;
                    default:
                        sGameNBResult.onResult(101, content);
                        break;
                }
            }
        });
    }

    /*建议在Application的onCreate中调用*/
    @Override
    public void NBApplicationInit(Context context) {
        // The name is checked so the setup below is skipped in any process whose name contains
        // ":core"; only other processes run MSA, the application methods and GDTAction.
        String processName = NBUtils.getProcessName(); // 获取进程名称
        if (!processName.contains(":core")) {
            NBMsa.MsaInit(context, true);
            BELSANOApplicationMethods.getInstance().init(context);
            //广点通初始化
            try {
                // GDTAction starts only when both ID and key are non-empty; isOpenGDT is set after
                // init returns, so an exception leaves it false and later ActionUtils calls are
                // skipped.
                if (!(ConstSDK.GDT_ID.equals("") || ConstSDK.GDT_KEY.equals(""))) {
                    GDTAction.init(context, ConstSDK.GDT_ID, ConstSDK.GDT_KEY);
                    isOpenGDT = true;
                    Log.d(TAG, "gdt初始化");
                }
            } catch (Exception e) {
                Log.d(TAG, "广点通初始化异常");
            }
        }
    }

    private void initPFSDK() {
        // This callback stays in use for the whole session: 100 continues init, 200 carries
        // Passport login results, 300/301 carry Passport pay results straight to the game, and
        // other codes are ignored.
        Passport.getInstance().sdkInit(sContext, new NBResult() {
            @Override
            public void onResult(int nbResultCode, Map<String, String> content) {
                switch (nbResultCode) {
                    case 101:
                        sGameNBResult.onResult(101, content);
                        break;
                    case 100:
                        initFinish();
                        break;
                    case 200:
                        // Passport keys are renamed for loginAfter, e.g. {uid:"u7", token:"t9"}
                        // becomes {openid:"u7", token:"t9"}.
                        String uid = content.get("uid");
                        Map<String, String> pf_params = new HashMap<String, String>();
                        pf_params.put("openid", uid);
                        pf_params.put("token", content.get("token"));
                        loginFinish(pf_params);
                        break;
                    case 300:
                        sGameNBResult.onResult(300, content);
                        break;
                    case 301:
                        sGameNBResult.onResult(301, content);
                        break;
                    default:
                        break;
                }
            }
        });
        //头条初始化
        try {
            // AppLog setup runs right after sdkInit is called, without waiting for its callback,
            // and is skipped when the app ID is "" or "0".
            if (!(ConstSDK.TOUTIAO_APPID.equals("") || ConstSDK.TOUTIAO_APPID.equals("0"))) {
                InitConfig config = new InitConfig(ConstSDK.TOUTIAO_APPID, ConstSDK.PF_KEY_TO_BELSANO);
                config.setUriConfig(0);
                config.setEnablePlay(true);
                config.setAutoStart(true);
                AppLog.init(sContext, config);
                // The user ID given to AppLog comes from NBUtils.getSPUuid, so AppLog events are
                // keyed to that value rather than to the platform uid.
                AppLog.setUserUniqueID(NBUtils.getSPUuid(sContext));
                isToutiao = true;
                Log.d(TAG, "头条初始化成功：" + isToutiao);
            }
        } catch (Exception e) {
            Log.d(TAG, "头条初始化异常");
        }
        //快手初始化
        try {
            // TurboAgent starts only when KS_ID is neither "" nor "0" and an app name is set.
            if (!(ConstSDK.KS_ID.equals("") || ConstSDK.KS_ID.equals("0") || ConstSDK.KS_APP_NAME.equals(""))) {
                TurboAgent.init(
                        TurboConfig.TurboConfigBuilder.create(sContext)
                                .setAppId(ConstSDK.KS_ID)
                                .setAppName(ConstSDK.KS_APP_NAME)//业务侧APP名称
                                .setAppChannel("cm")//业务侧渠道号
                                .setEnableDebug(true)
                                //由NBMsa提供oaid
                                .setOAIDProxy(
                                        new OAIDProxy() {
                                            @Override
                                            public String getOAID() {
                                                // The OAID is fetched from NBMsa each time
                                                // TurboAgent asks, not captured once at init.
                                                return NBMsa.getOAID(sContext);
                                            }
                                        })
                                .build());
                isOpenKS = true;
                Log.d(TAG, "ks初始化");
            }
        } catch (Exception e) {
            Log.d(TAG, "快手初始化异常");
        }
    }

    /**
     * Sends 100 with the pfid to the game on success; both 101 and any other code send 101 with
     * DEFAULT_RESULT, so the game sees one failure code.
     */
    private void initFinish() {
        NB.getInstance().initAfter(new NBResult() {
            @Override
            public void onResult(int nbResultCode, Map<String, String> content) {
                switch (nbResultCode) {
                    case 100:
                        Map<String, String> gameResult = new HashMap();
                        gameResult.put("pfid", NB.getInstance().getPFid());
                        sGameNBResult.onResult(100, gameResult);
                        Log.d(TAG, "NBSDK初始化成功,版本号为：" + ConstNB.VERSION + "(" + NB.getInstance().getPFid() + ")");
                        // Set before the pending-login check so a login request arriving after
                        // this point goes straight to loginPF.
                        isinit = true;
                        // This replays a login that was requested before init completed. loginPending
                        // is never reset here, so a later init success would trigger login again.
                        if (loginPending) {
                            loginPF();
                        }
                        break;
                    case 101:
                        Log.d(TAG, "NBSDK初始化失败，版本号为：" + ConstNB.VERSION + "(" + NB.getInstance().getPFid() + ")");
                        sGameNBResult.onResult(101, NBResult.DEFAULT_RESULT);
                        break;
                    default:
                        Log.d(TAG, "NBSDK初始化失败，版本号为：" + ConstNB.VERSION + "(" + NB.getInstance().getPFid() + ")");
                        sGameNBResult.onResult(101, NBResult.DEFAULT_RESULT);
                        break;
                }
            }
        });
    }

    @Override
    public void login() {
        Log.d(TAG, "NBSDK登录已调用");
        if (NB.getInstance().isLogined()) {
            Toast.makeText(sContext, "帐号已登录", Toast.LENGTH_SHORT).show();
            Map<String, String> gameResult = new HashMap();
            gameResult.put("pfUid", NB.getInstance().getPFUid());
            gameResult.put("pfToken", NB.getInstance().getNBToken());
            sGameNBResult.onResult(200, gameResult);
            return;
        }
        // Code 202 from loginBefore means go ahead; any other code sends 201 to the game.
        NB.getInstance().loginBefore(new NBResult() {
            @Override
            public void onResult(int nbResultCode, Map<String, String> content) {
                switch (nbResultCode) {
                    case 202:
                        // If init has not finished yet, the login request is remembered in
                        // loginPending. initFinish replays it once init reports 100.
                        if (isinit) {
                            loginPF();
                        } else {
                            Log.d(TAG, "NBSDK初始化未完成，等待初始化成功后再登录，等待中。。。");
                            loginPending = true;
                        }
                        break;
                    default:
                        sGameNBResult.onResult(201, NBResult.DEFAULT_RESULT);
                        break;
                }
            }
        });
    }

    /**
     * Only starts Passport login; the outcome arrives later through the initPFSDK callback (code
     * 200) and then loginFinish.
     */
    private void loginPF() {
        Log.d(TAG, "NBSDK登录进行中...");
        m_Handler.post(new Runnable() {
            public void run() {
                Passport.getInstance().login();
            }
        });
    }

    /**
     * Turns Passport's openid/token into the game's pfUid/pfToken keys, the same keys login uses
     * for an account that is already logged in.
     */
    private void loginFinish(Map<String, String> pf_params) {
        NB.getInstance().loginAfter(pf_params, new NBResult() {
            @Override
            public void onResult(int nbResultCode, Map<String, String> content) {
                switch (nbResultCode) {
                    case 200:
                        Map<String, String> gameResult = new HashMap();
                        gameResult.put("pfUid", content.get("uid"));
                        gameResult.put("pfToken", content.get("token"));
                        // The game is told of success before PassportQiYu and the attribution SDKs
                        // are called, so an exception in that reporting cannot hold back the 200
                        // result.
                        sGameNBResult.onResult(200, gameResult);
                        Log.d(TAG, "NBSDK登录成功");
                        //启动七鱼。
                        PassportQiYu.getInstance().QiYuAddUser(content.get("uid"));
                        //广点通登录，即注册ok
                        if (isOpenGDT)
                            ActionUtils.onLogin("cm_login", true);
                        //头条登录，即注册ok
                        try {
                            if (isToutiao) {
                                GameReportHelper.onEventRegister("cm", true);
                                Log.d(TAG, "头条登录,即注册OK");
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "头条登陆异常");
                        }
                        //快手登录，即注册ok
                        try {
                            if (isOpenKS) {
                                TurboAgent.onRegister();
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "快手登陆时异常");
                        }
                        break;
                    default:
                        Log.d(TAG, "NBSDK登录失败");
                        sGameNBResult.onResult(201, NBResult.DEFAULT_RESULT);
                        break;
                }
            }
        });
    }

    @Override
    public void submitServerAndRole(NBServerRoleSubmitTypes submitType, Map<String, String> info) {
        // info must be non-null, since info.toString() is called before anything else.
        NBUtils.log(TAG, "submitServerAndRole:" + submitType + "," + info.toString());

        NB.getInstance().submitServerAndRole(submitType, info);

        // Server name and level are read back from NB after the submit, not from info directly.
        String serverName = NB.getInstance().getServerName();
        String roleLevel = NB.getInstance().getRoleLevel();

        switch (submitType) {
            // SELECT_SERVER and CREATE_ROLE both report role creation; other submit types than
            // these four report nothing.
            case SELECT_SERVER:
            case CREATE_ROLE:
                //gdt创建角色，即提交创建了服务器的角色名称
                if (isOpenGDT)
                    ActionUtils.onCreateRole(serverName);
                break;
            case ENTER_GAME:
            case ROLE_LEVELUP:
                //gdt升级，即提交角色和级别
                if (isOpenGDT && !roleLevel.equals(""))
                    ActionUtils.onUpdateLevel(Integer.parseInt(roleLevel));
                break;
        }
    }

    /**
     * 以进入游戏类型提交区服角色信息；角色名不为空时上报创建角色，等级不为空时上报角色升级（广点通、快手）
     */
    public void submitServerAndRole(Map<String, String> info) {
        NBUtils.log(TAG, "submitServerAndRole:" + info.toString());
        // Always submits as ENTER_GAME, whatever stage the game is at.
        NB.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.ENTER_GAME, info);

        String serverName = NB.getInstance().getServerName();
        String roleName = NB.getInstance().getRoleName();
        String roleLevel = NB.getInstance().getRoleLevel();

        // Role creation and level events are sent on every call that has a non-empty name or
        // level, so repeated calls repeat these events.
        if (!roleName.equals("")) {
            //gdt创建角色，即提交创建了服务器的角色名称
            if (isOpenGDT)
                ActionUtils.onCreateRole(serverName);
            //快手创建角色
            try {
                // TurboAgent failures here are swallowed without a log line, unlike the GDT call
                // above, which is not wrapped.
                if (isOpenKS) {
                    TurboAgent.onGameCreateRole(roleName);
                }
            } catch (Exception e) {
            }
        }
        if (!roleLevel.equals("")) {
            //gdt升级，即提交角色和级别
            if (isOpenGDT)
                ActionUtils.onUpdateLevel(Integer.parseInt(roleLevel));
            //快手升级，即提交角色和级别
            try {
                if (isOpenKS) {
                    TurboAgent.onGameUpgradeRole(Integer.parseInt(roleLevel));
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void pay(final NBPayInfo payInfo) {
        Log.d(TAG, "支付:" + payInfo.toString());
        // Checks run in order: login, then test amount, then a payment already in progress.
        if (!NB.getInstance().isLogined()) {
            Toast.makeText(sContext, "请先登录帐号", Toast.LENGTH_SHORT).show();
            NBUtils.log(TAG, "!!!支付:请先登录帐号!!!");
            return;
        }
        if(ConstSDK.TEST_AMOUNT_CP != 0){
            // A non-zero TEST_AMOUNT_CP replaces the order amount on the caller's payInfo, e.g. 1
            // turns any order into amount 1; this happens even if the payment-in-progress check
            // then rejects the call.
            payInfo.setOrderAmount(ConstSDK.TEST_AMOUNT_CP);//测试金额覆盖订单金额
        }
        if (NB.getInstance().isPaying()) {
            Toast.makeText(sContext, "支付正在进行", Toast.LENGTH_SHORT).show();
            NBUtils.log(TAG, "!!!支付:支付正在进行!!!");
            return;
        }
        NB.getInstance().pay(payInfo, new NBResult() {
            @Override
            public void onResult(int nbResultCode, Map<String, String> content) {
                // The sdk* values are read for Passport and attribution; the game's pay result
                // carries only cpOrderId.
                String sdkOrderId = content.get("sdkOrderId");
                String sdkGoodsId = content.get("sdkGoodsId");
                String sdkOrderAmount = content.get("sdkOrderAmount");
                Map<String, String> gamePayResult = new HashMap();
                gamePayResult.put("cpOrderId", payInfo.getCpOrderId());
                switch (nbResultCode) {
                    // Code 302 means the order was created; Passport.pay runs on the main thread,
                    // and its result reaches the game through the initPFSDK callback as 300 or
                    // 301.
                    case 302:
                        m_Handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Passport.getInstance().pay(sdkOrderId, payInfo.getCpOrderId(), sdkGoodsId);
                            }
                        });
                        break;
                    case 303:
                        Toast.makeText(sContext, "订单创建失败，请稍候再试.", Toast.LENGTH_SHORT).show();
                        sGameNBResult.onResult(301, gamePayResult);
                        break;
                    // Only 304 counts as success and sends 300; codes 303, 305, 306 and any other
                    // code send 301.
                    case 304:
                        NBUtils.log(TAG, "支付成功:" + gamePayResult.get("cpOrderId"));
                        sGameNBResult.onResult(300, gamePayResult);
                        //广点通统计
                        try {
                            // With IS_GDT_REAL_AMOUNT at 0 the order amount is passed unscaled,
                            // e.g. "600" gives 600; a missing or non-numeric amount throws inside
                            // the try and the event is skipped.
                            if (isOpenGDT)
                                ActionUtils.onPurchase("cm", payInfo.getGoodsName(), payInfo.getGoodsId(), 1, "", "CNY", (ConstSDK.IS_GDT_REAL_AMOUNT == 0 ? Integer.parseInt(sdkOrderAmount) : ConstSDK.IS_GDT_REAL_AMOUNT), true);
                        } catch (Exception e) {
                            Log.d(TAG, "广点通支付统计异常");
                        }
                        //头条支付统计
                        try {
                            if (isToutiao) {
                                // Integer division drops the remainder: an order amount of "650"
                                // is reported as 6 when IS_TT_REAL_AMOUNT is 0.
                                GameReportHelper.onEventPurchase(
                                        //如果接入者有道具的概念，可以把道具的名称当做Category
                                        "goods",
                                        //商品的Id
                                        sdkGoodsId,
                                        //商品的名称
                                        payInfo.getGoodsName(),
                                        //商品的品种
                                        1,
                                        "cm",//渠道
                                        //货币种类
                                        "¥",
                                        //支付是否成功
                                        true,
                                        //支付金额
                                        (ConstSDK.IS_TT_REAL_AMOUNT == 0 ? Integer.parseInt(sdkOrderAmount) / 100 : ConstSDK.IS_TT_REAL_AMOUNT));
                                Log.d(TAG, "头条支付统计OK");
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "头条支付统计异常");
                        }
                        //快手支付统计，开关为0时订单金额除以100上报，否则上报开关值
                        try {
                            if (isOpenKS) {
                                // Double division keeps the fraction, e.g. "650" is reported as
                                // 6.5.
                                TurboAgent.onPay((ConstSDK.IS_KS_REAL_AMOUNT == 0 ?Double.parseDouble(sdkOrderAmount)/100 : ConstSDK.IS_KS_REAL_AMOUNT));
                            }
                        }catch (Exception e){
                            Log.d(TAG, "快手成功事件异常");
                        }
                        break;
                    case 305:
                        sGameNBResult.onResult(301, gamePayResult);
                        break;
                    case 306:
                        sGameNBResult.onResult(301, gamePayResult);
                        break;
                    default:
                        sGameNBResult.onResult(301, gamePayResult);
                        break;
                }
            }
        });
    }

    @Override
    public void logout() {
        // The uid and token are captured before NB.logout so the 400 result still carries the
        // account being logged out.
        NBUtils.log(TAG, "注销帐号");
        Map<String, String> gameResult = new HashMap();
        gameResult.put("pfUid", NB.getInstance().getPFUid());
        gameResult.put("pfToken", NB.getInstance().getNBToken());
        NB.getInstance().logout();
        Passport.getInstance().logout();
        sGameNBResult.onResult(400, gameResult);
        PassportQiYu.getInstance().QiYuLogout();
    }

    @Override
    public void switchAccount() {
        NBUtils.log(TAG, "切换帐号");
        // Logout and login run together on the main thread in that order, so the game receives 400
        // before any login result.
        m_Handler.post(new Runnable() {
            public void run() {
                logout();
                login();
            }
        });
    }

    @Override
    public void exit() {
        NBUtils.log(TAG, "退出游戏");
        // The game gets 500 only after NB.exit returns.
        m_Handler.post(new Runnable() {
            public void run() {
                NB.getInstance().exit();
                sGameNBResult.onResult(500, NBResult.DEFAULT_RESULT);
            }
        });
    }

    public void shareInit(String imgUrl) {
        NBShare.getInstance().shareInit(imgUrl);
    }

    public void setNBShare(String WX_ID, String WX_PYQ_ID, String QQ_ID, String QZONE_ID, String WB_ID) {
        NBShare.getInstance().setNBShare(WX_ID, WX_PYQ_ID, QQ_ID, QZONE_ID, WB_ID);
    }

    /**
     * Share results are delivered to the game's registered listener, with sContext as the host
     * Activity.
     */
    public void NBShare(final int shareType, final String imgPath, final String imgUrl, final String title, final String summary, final String targetUrl) {
        m_Handler.post(new Runnable() {
            public void run() {
                NBShare.getInstance().share(shareType, imgPath, imgUrl, title, summary, targetUrl, sGameNBResult, sContext);
            }
        });
    }

    @Override
    public void bindPhone() {
        // When no account is logged in, the method does nothing and sends no result.
        if (NB.getInstance().isLogined()) {
            m_Handler.post(new Runnable() {
                public void run() {
                    NBBindPhone nb = new NBBindPhone(sContext);
                    nb.start(NB.getInstance().getPFUid(), NB.getInstance().getNBToken(), sGameNBResult);
                }
            });
        }
    }

    /**
     * getAuthCode, bindMobile and bindMobileCheck pass the game's registered listener to NB, so
     * their results reach the game directly.
     */
    public void getAuthCode(String mobile, String uid) {
        NB.getInstance().getAuthCode(mobile, uid, sGameNBResult);
    }

    public void bindMobile(String mobile, String uid, String code) {
        NB.getInstance().bindMobile(mobile, uid, code, sGameNBResult);
    }

    public void bindMobileCheck(String uid, String token) {
        NB.getInstance().bindMobileCheck(uid, token, sGameNBResult);
    }

    @Override
    public void onStart() {
        NBUtils.log(TAG, "生命周期：onStart");
        NB.getInstance().onStart();
    }

    @Override
    public void onRestart() {
        NBUtils.log(TAG, "生命周期：onRestart");
        NB.getInstance().onRestart();
    }

    /**
     * Each SDK call sits in its own try so a failure in AppLog does not stop the TurboAgent pause
     * record.
     */
    @Override
    public void onPause() {
        NBUtils.log(TAG, "生命周期：onPause");
        NB.getInstance().onPause();
        //头条暂停统计
        try {
            if (isToutiao) {
                AppLog.onPause(context);
                Log.d(TAG, "头条 onPause");
            }
        } catch (Exception e) {
            Log.d(TAG, "头条onPause异常");
        }
        //快手暂停记录
        try {
            if (isOpenKS) {
                TurboAgent.onPagePause(sContext);
            }
        } catch (Exception e) {
            Log.d(TAG, "快手onPause异常");
        }
    }

    @Override
    public void onResume() {
        try{
            // The log is wrapped so that a null context, when registerListener never ran, does not
            // stop the forwarding below.
            NBUtils.log(TAG, "生命周期：onResume:" + context.getClass().getSimpleName() + "/" + context.hashCode());
        }catch(Exception e) {}
        NB.getInstance().onResume();
        //头条记录恢复
        try {
            if (isToutiao) {
                AppLog.onResume(context);
                Log.d(TAG, "头条 onResume");
            }
        } catch (Exception e) {
            Log.d(TAG, "头条onResume异常");
        }
        //广点通恢复
        try {
            // START_APP is sent on every resume, not just at first launch.
            if (isOpenGDT)
                reportAppStart();
        } catch (Exception e) {
            Log.d(TAG, "广点通onResume异常");
        }
        //快手恢复
        try {
            if (isOpenKS) {
                TurboAgent.onPageResume(sContext);
            }
        } catch (Exception e) {
            Log.d(TAG, "快手onResume异常");
        }
    }

    /**
     * 用于上报 START_APP来激活设备。
     */
    private void reportAppStart() {
        // On API 23 and above a missing READ_PHONE_STATE is asked for via NBPermission; the
        // START_APP action is logged in the same call whatever the permission state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isGranted = XXPermissions.hasPermission(sContext, Manifest.permission.READ_PHONE_STATE);
            if (!isGranted) {
                NBPermission.getPermission(sContext, true, Manifest.permission.READ_PHONE_STATE);
            }
        }
        //start App打点 : 激活设备
        GDTAction.logAction("START_APP");
    }

    @Override
    public void onStop() {
        NBUtils.log(TAG, "生命周期：onStop");
        NB.getInstance().onStop();
    }

    @Override
    public void onDestroy() {
        NBUtils.log(TAG, "生命周期：onDestroy");
        NB.getInstance().onDestroy();
        // The PassportQiYu cache is cleared after NB has handled onDestroy.
        PassportQiYu.getInstance().QiYuClearCache();
    }

    @Override
    public void finish() {
        NBUtils.log(TAG, "生命周期及相关：finish");
        NB.getInstance().finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        try{
            // A null intent only skips the log; it is still passed on to NB and PassportQiYu.
            NBUtils.log(TAG, "生命周期及相关：onNewIntent, " + intent.toString());
        }catch(Exception e){}
        NB.getInstance().onNewIntent(intent);
        PassportQiYu.getInstance().parseIntent(sContext, intent);
    }

    @Override
    public void onAttachedToWindow() {
        NBUtils.log(TAG, "生命周期及相关：onAttachedToWindow");
        NB.getInstance().onAttachedToWindow();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try{
            // A null data Intent is common here; the try keeps it from stopping the forwarding to
            // NB.
            NBUtils.log(TAG, "生命周期及相关：onActivityResult, " + requestCode + "/" + resultCode + "/" + data.toString());
        }catch(Exception e)  {}
        NB.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try{
            NBUtils.log(TAG, "生命周期及相关：onConfigurationChanged, " + newConfig.toString());
        }catch(Exception e){}
        NB.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try{
            NBUtils.log(TAG, "生命周期及相关：onWindowFocusChanged, " + hasFocus);
        }catch(Exception e){}
        NB.getInstance().onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            NBUtils.log(TAG, "生命周期及相关：onSaveInstanceState, " + outState.toString());
        } catch (Exception e) {
        }
        NB.getInstance().onSaveInstanceState(outState);
    }

    @Override
    public boolean isExitGame() {
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        try {
            // Only logs, and toString on the arrays prints their type and hash, not their
            // contents; the permission results are not forwarded anywhere.
            NBUtils.log(TAG, "生命周期及相关：onRequestPermissionsResult," + requestCode + "/" + permissions.toString() + "/" + grantResults.toString());
        } catch (Exception e) {
        }
    }
}
