/* Stand-in for Weibo SDK's WebpageObject (com.sina.weibo.sdk.api): not served by any registry; holds what it is given. */
package com.sina.weibo.sdk.api;

/**
 * A web page card.
 */
public class WebpageObject extends BaseMediaObject {

    public WebpageObject() {
    }
}
