/* Stand-in for Tencent QQ's IUiListener (com.tencent.tauth): not served by any registry. */
package com.tencent.tauth;

/**
 * Result of a QQ call.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
