/* Stand-in for Weibo SDK's Utility (com.sina.weibo.sdk.utils): not served by any registry. */
package com.sina.weibo.sdk.utils;

import java.util.UUID;

/**
 * Helpers for Weibo shares.
 */
public class Utility {

    /**
     * A new random id (UUID string).
     */
    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }
}
