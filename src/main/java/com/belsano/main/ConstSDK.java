package com.belsano.main;

/**
 * SDK常量类
 */
class ConstSDK {

    protected static String PF_KEY_TO_BELSANO = "cm";

    /**
     * Nothing reads this flag: exit() and isExitGame() do not look at it.
     */
    protected static final boolean EXIT_GAME = false;     // 退出游戏逻辑（ 是否需要UI CLASS 弹窗 false 弹窗 true 无弹窗）
    protected static boolean SPLASH_SCREEN = false;     // 闪屏开关（ true 开启  false 关闭 ）

    protected static final int SPLASH_DELAY_TIME = 2000;     // 闪屏时间   单位:毫秒  1000毫秒 = 1秒
    /**
     * Zero means the real payment amount is used; any other value replaces it.
     */
    protected static int TEST_AMOUNT_CP = 0; //正式服改成 0 ,0代表真实支付

    protected static String TOUTIAO_APPID = "";//在头条后台注册的Appid
    protected static boolean IS_OPEN_PERMISSION_TO_ASK = true;// 是否主动申请权限
    protected static boolean IS_SWITCH_LFF = false; //是否屏蔽乐飞付

    //客服
    protected static String LFF_KEFU_URL = ""; //乐飞付在线客服链接
    protected static int NB_KEFU_QQ = 0; //NBSDK客服QQ

    protected static boolean NB_SAVE_IMAGE = true;//NB礼包页面是否保存二维码

    /**
     * For each of these three, zero reports the real recharge amount and any other value is
     * reported instead of it, as it is. GDT gets the real amount in fen; Toutiao and Kuaishou get
     * it divided by 100, while a set value reaches them undivided, so 600 reports 600.
     */
    protected static int IS_TT_REAL_AMOUNT = 0; //0——真实充值金额，否则为设置金额，单位：分
    protected static int IS_GDT_REAL_AMOUNT = 0; //0——真实充值金额，否则为设置金额，单位：分
    protected static int IS_KS_REAL_AMOUNT = 0; //0——真实充值金额，否则为设置金额，单位：分

    protected static String GDT_ID = ""; //在广点通后台注册的AppID
    protected static String GDT_KEY = "";//GDT点对点加密key

    protected static String KS_ID = "";//在快手后台注册的AppID
    protected static String KS_APP_NAME = "";//游戏名称

}
