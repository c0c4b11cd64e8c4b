/* Stand-in for Weibo SDK's WeiboMultiMessage (com.sina.weibo.sdk.api): not served by any registry; holds what it is given. */
package com.sina.weibo.sdk.api;

/**
 * One Weibo share: a picture with text, or a media card.
 */
public class WeiboMultiMessage {
    public ImageObject imageObject;
    public TextObject textObject;
    public BaseMediaObject mediaObject;

    public WeiboMultiMessage() {
    }

    @Override
    public String toString() {
        return "WeiboMultiMessage{imageObject=" + imageObject + ", textObject=" + textObject
                + ", mediaObject=" + mediaObject + "}";
    }
}
