/*
 * Connects the app to the Unicorn customer-service SDK. initKefu stores the Activity, the listener
 * and the on/off flag. Only when the flag is set and the context and app key are present does it
 * start the SDK, handle the launch intent and forward unread-count changes to the listener. The
 * remaining entry points check the flag first, so initKefu must be called before any of them can
 * do anything. QiYuOnClick builds the chat source from NB's robot, staff or group settings, plus
 * the app name, version, game id and uid.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belsano.helper.NBUtils;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.ProductDetail;
import com.qiyukf.unicorn.api.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnreadCountChangeListener;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.YSFUserInfo;

/**
 * Lazily created singleton wrapping the Unicorn customer-service SDK; every action is a no-op
 * unless initKefu was called with isKefu true, except that parseIntent always sets the intent.
 */
public class PassportQiYu {
	private static PassportQiYu sInstance = null;
	/**
	 * Static, and replaced on every initKefu call; QiYuOnClick later uses it for the app name, the
	 * version and opening the chat.
	 */
	private static Context sContext;
	private Listener listener;
	/**
	 * Taken directly from isKefu in initKefu and checked at the start of every other action.
	 */
	private boolean isOpenKefu = false;
	private PassportQiYu() {
		
	}

	/**
	 * The method is synchronized, so the first call creates the instance and every later call
	 * returns that same object.
	 */
	protected static synchronized PassportQiYu getInstance() {
		if (PassportQiYu.sInstance == null) {
			synchronized (PassportQiYu.class) {
				if (PassportQiYu.sInstance == null) {
					PassportQiYu.sInstance = new PassportQiYu();
				}
			}
		}

		return PassportQiYu.sInstance;
	}
	/**
	 * 初始化客服
	 */
	protected void initKefu(Context context, String appkey, boolean isRecovery, boolean isKefu, final Listener listener){
		sContext = (Activity) context;
		this.listener=listener;
		this.isOpenKefu = isKefu;
		// All four conditions must hold; otherwise only a log line is written, though the
		// Activity, listener and flag are still stored above.
		if(context!=null&&appkey!=null&&!appkey.equals("")&&isKefu){
			// 初始化七鱼客服
			Unicorn.init(sContext, appkey, options(), new PassportQiYuGlideImageLoader(sContext));
			// A launch intent from a service notification opens the chat.
			this.parseIntent(sContext, ((Activity) sContext).getIntent());
			// 注册未读消息数量观察者
			Unicorn.addUnreadCountChangeListener(new UnreadCountChangeListener(){
				@Override
				public void onUnreadCountChange(int unreadCount) {
					// Forwards each new unread count to the listener passed to this initKefu call.
					listener.qiYuCallback(unreadCount);
				}}, isRecovery);
		}else{
			NBUtils.log("BELSANO KEFU", "\u672a\u5f00\u542f\u5ba2\u670d\u6216\u90e8\u5206\u53c2\u6570\u4e3a\u7a7a");
		}
	}

    private YSFOptions options() {
        YSFOptions options = new YSFOptions();
        // Uses a notification config with no fields changed from its defaults.
        options.statusBarNotificationConfig = new StatusBarNotificationConfig();
        return options;
    }
    /**
     * 处理客服通知启动的Intent
     */
    protected void parseIntent(Context context,Intent intent) {
    	// The intent is set before the flag check. When it carries the Unicorn notification extra,
    	// the chat opens and the activity's intent is replaced with an empty one, so the same
    	// notification is not handled again. Any exception is swallowed.
    	try {
    		((Activity) context).setIntent(intent);
            if (!isOpenKefu) {
                return;
            }
            if (((Activity) context).getIntent().hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN")) {
                consultService(context, null, null, null);
                ((Activity) context).setIntent(new Intent());
            }

		} catch (Exception e) {
		}

    }
    /**
     * 启动客服
     */
    private void consultService(Context context, String url, String sourceTitle, ProductDetail productDetail) {
    	if (!isOpenKefu) {
            return;
        }
		try {
	    	// When called from parseIntent, url, title and product detail are all null.
	    	ConsultSource source = new ConsultSource(url, sourceTitle,null);
	    	source.productDetail = productDetail;
            Unicorn.openServiceActivity(context, "\u8fd4\u56de", source);
		} catch (Exception e) {
		}
    }
    /**
     * 按钮点击方法
     */
    protected void QiYuOnClick() {
        if (!isOpenKefu) {
            return;
        }
    	ConsultSource source = new ConsultSource("", "", "");
		source.title = "";
		source.uri = "";

		// A non-empty robot id is parsed as a long; the session option "staffid" or "groupid"
		// decides whether the session id fills staffId or groupId, and any other value sets
		// neither.
		if(!NB.getInstance().getKefuRobotId().equals("")) {
			source.robotId = Long.parseLong(NB.getInstance().getKefuRobotId());
		}
		if(NB.getInstance().getKefuSessionOpt().equals("staffid")) {
			source.staffId = Long.parseLong(NB.getInstance().getKefuSessionId());
		}
		if(NB.getInstance().getKefuSessionOpt().equals("groupid")) {
			source.groupId = Long.parseLong(NB.getInstance().getKefuSessionId());
		}
		ProductDetail.Builder productDetailBuilder = new ProductDetail.Builder();
		productDetailBuilder.setTitle(NBUtils.getAppName(sContext)+ NBUtils.getVersion(sContext) );
		productDetailBuilder.setDesc("game_id:"+ConstNB.GAME_ID);
		productDetailBuilder.setNote("uid:"+ NB.getInstance().getPFUid());
		source.productDetail = productDetailBuilder.build();
	 	// The chat opens only when Unicorn reports the service as available; otherwise the tap
	 	// does nothing.
	 	if (Unicorn.isServiceAvailable()) {
			Unicorn.openServiceActivity(sContext, "\u8fd4\u56de", source);
		}

    }
    /**
     * 退出登录
     */
    protected void QiYuLogout() {
        if (!isOpenKefu) {
            return;
        }
    	try {
    		Unicorn.logout();
		} catch (Exception e) {
		}
    }
    /**
     * 传递用户信息给客服
     */
    protected void QiYuAddUser(String uid){
        if (!isOpenKefu) {
            return;
        }
        try {
		    YSFUserInfo userInfo = new YSFUserInfo();
		    userInfo.userId = uid;
		    Unicorn.setUserInfo(userInfo);
		} catch (Exception e) {
		}
    }
    /**
     * 清除聊天数据
     */
    protected void QiYuClearCache() {
        if (!isOpenKefu) {
            return;
        }
    	try {
    		Unicorn.clearCache();
		} catch (Exception e) {
		}
    }
    
    /**
     * Implemented by the caller of initKefu and called with the current unread message count.
     */
    interface Listener {
        void qiYuCallback(int num);
    }
}
