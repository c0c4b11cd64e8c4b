/* Stand-in for QiYu Unicorn's YSFOptions (com.qiyukf.unicorn.api): not served by any registry; holds what it is given. */
package com.qiyukf.unicorn.api;

/**
 * Options passed to {@link Unicorn#init}.
 */
public class YSFOptions {
    public StatusBarNotificationConfig statusBarNotificationConfig;

    public YSFOptions() {
    }
}
