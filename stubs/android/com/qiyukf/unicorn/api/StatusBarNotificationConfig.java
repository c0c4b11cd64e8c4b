/* Stand-in for QiYu Unicorn's StatusBarNotificationConfig (com.qiyukf.unicorn.api): not served by any registry; holds nothing. */
package com.qiyukf.unicorn.api;

/**
 * Notification settings of the customer-service SDK (defaults only).
 */
public class StatusBarNotificationConfig {

    public StatusBarNotificationConfig() {
    }
}
