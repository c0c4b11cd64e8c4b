/* Stand-in for Weibo SDK's TextObject (com.sina.weibo.sdk.api): not served by any registry; holds what it is given. */
package com.sina.weibo.sdk.api;

/**
 * A text to share.
 */
public class TextObject {
    public String text;

    public TextObject() {
    }

    @Override
    public String toString() {
        return "TextObject{text=" + text + "}";
    }
}
