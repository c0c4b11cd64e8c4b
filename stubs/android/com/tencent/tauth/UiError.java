/* Stand-in for Tencent QQ's UiError (com.tencent.tauth): not served by any registry. */
package com.tencent.tauth;

/**
 * An error from a QQ call.
 */
public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
