package com.belsano.main;

/**
 * 常量类 相关的设置在这里进行
 *
 */
class ConstNB {

    protected static final String VERSION = "3.11.8";    // 版本号
    protected static boolean DEBUG = false;                   // 调试模式
    /**
     * GAME_ID is set when the app starts; NBBindPhone and the policy links read it at call time.
     */
    protected static String GAME_ID = "";  // 游戏ID
    protected static String GAME_KEY = ""; // 加密参数

    protected static boolean LANDSCAPE_GAME = false;

    protected static boolean OPEN_POP = false;   //推广开关   ( true 开启  false 关闭 )
    protected static boolean IS_USE_INF_BELSANO = false;//是否使用 META-INF 配置文件（找到即为 true，不再读 Manifest 配置）

    /**
     * Every API path below is appended directly to this host, so the host must have no trailing
     * slash and each path starts with one.
     */
    protected static String API_HOST = "https://sdk.example"; //SDK的域名
    protected static String EVENT_HOST = "https://stat.example";   //日志等域名,GDT-KS 事件上报

    /**
     * REGISTER_POLICY_URL and PRIVACY_POLICY_URL end in "?g=": the callers append GAME_ID when a
     * link is opened, after the app start has set it.
     */
    protected static final String REGISTER_POLICY_URL = "/html/register-policy.html?g=";     // 注册政策
    protected static final String PRIVACY_POLICY_URL = "/html/privacy-policy.html?g=";     // 隐私政策

    protected static final int GAME_CHECK_MAX_FAILED_NUM = 3;       // 游戏检测最大失败次数

    protected static final String API_GAME_CHECK = "/game/check";                    // 防沉迷

    protected static final String API_USER_LOGIN = "/user/login";                  // 登录
    protected static final String API_REAL_AUTH = "/user/real-auth";

    protected static final String API_PAY_ORDER = "/pay/order";                    // 直充
    protected static final String API_PAY_WEIXIN_ORDER = "/pf/weixin/order-info";  // 微信APP支付
    protected static final String API_PAY_ALIPAY_WEB = "/pf/alipay-new/";           // 支付宝H5支付

    protected static final String API_BIND_PHONE_CHECK = "/bonusmission/check";
    protected static final String API_BIND_PHONE_GET_CODE = "/bonusmission/get-auth-code";  //绑定验证码
    protected static final String API_BIND_PHONE_NO_VIEW = "/bonusmission/bind-mobile";
    protected static final String API_BIND_PHONE_WEB = "/bonusmission/index";  // 绑定手机页面

    protected static final String API_SYS_MSG_CHECK = "/redpoint/check";    // 消息记录
    protected static final String API_SYS_MSG_ACK = "/redpoint/ack";           // 更新消息记录

    protected static final String API_SYS = "/platform/game/sys-param";  // sys设置


    // -----------------------------------以下设置与"角色等级上报,推广"相关------------------------------------------//


    protected static final String EVENT_USER_LOGIN_URI = "/belsano/user-login";        //用户登录上报(GDT-KS)
    protected static final String EVENT_DEVICE_START_URI = "/belsano/device-start";        //设备激活上报(GDT-KS)
    protected static final String EVENT_USER_LOGOUT_URI = "/belsano/user-logout";        //用户登出上报(GDT-KS)
    protected static final String EVENT_GAME_ONLINE_URI = "/belsano/game-online";        //游戏在线上报(GDT-KS)
    protected static final String EVENT_SERVER_ROLE_URI = "/belsano/server-role";        //分区角色名上报(GDT-KS)

    /**
     * Timeouts are in milliseconds: 15 * 1000 gives 15 seconds to connect and 30 * 1000 gives 30
     * seconds to read.
     */
    protected static final int HTTP_CONNECT_TIMEOUT = 15 * 1000;     // 链接超时时间 单位：毫秒
    protected static final int HTTP_READ_TIMEOUT = 30 * 1000;        // 读取超时时间 单位：毫秒
    protected static final boolean HTTP_DEBUG = false;      // 是否开启调试模式
    protected static final int HTTP_THREAD_POOL_SIZE = 10;   // 线程池数量

    /**
     * 2 * 1000 is a 2 second delay, in milliseconds.
     */
    protected static final int GAME_ONLINE_DELAY = 2 * 1000;  // 单位 : 毫秒

}
