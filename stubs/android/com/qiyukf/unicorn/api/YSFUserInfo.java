/* Stand-in for QiYu Unicorn's YSFUserInfo (com.qiyukf.unicorn.api): not served by any registry; holds what it is given. */
package com.qiyukf.unicorn.api;

/**
 * The user the customer-service chat is for.
 */
public class YSFUserInfo {
    public String userId;

    public YSFUserInfo() {
    }
}
