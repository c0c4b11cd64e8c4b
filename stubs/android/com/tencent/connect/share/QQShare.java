/* Stand-in for Tencent QQ share's QQShare constants (com.tencent.connect.share): not served by any registry; values chosen here. */
package com.tencent.connect.share;

/**
 * Bundle keys and values of a QQ share.
 */
public class QQShare {
    /**
     * Values differ from the real QQ SDK's; never rely on them.
     */
    public static final String SHARE_TO_QQ_KEY_TYPE = "qq_share_type";
    public static final String SHARE_TO_QQ_IMAGE_LOCAL_URL = "qq_share_image_local_url";
    public static final String SHARE_TO_QQ_IMAGE_URL = "qq_share_image_url";
    public static final String SHARE_TO_QQ_TITLE = "qq_share_title";
    public static final String SHARE_TO_QQ_SUMMARY = "qq_share_summary";
    public static final String SHARE_TO_QQ_TARGET_URL = "qq_share_target_url";
    public static final String SHARE_TO_QQ_EXT_INT = "qq_share_ext_int";

    public static final int SHARE_TO_QQ_TYPE_DEFAULT = 10;
    public static final int SHARE_TO_QQ_TYPE_IMAGE = 11;
    public static final int SHARE_TO_QQ_FLAG_QZONE_AUTO_OPEN = 20;
    public static final int SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE = 21;
}
