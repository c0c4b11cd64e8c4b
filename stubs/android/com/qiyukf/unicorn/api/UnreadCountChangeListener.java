/* Stand-in for QiYu Unicorn's UnreadCountChangeListener (com.qiyukf.unicorn.api): not served by any registry. */
package com.qiyukf.unicorn.api;

/**
 * Told the number of unread customer-service messages.
 */
public interface UnreadCountChangeListener {
    void onUnreadCountChange(int count);
}
