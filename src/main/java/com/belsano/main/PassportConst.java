/*
 * Holds the shared constants for the passport screens: the API host, the names of the preference
 * files, the keys stored in them, and the request paths. Every path here starts with "/" and is
 * appended directly to SDK_HOST. SDK_HOST alone is not final, so it can be changed at runtime, and
 * every later request uses the new value.
 */
package com.belsano.main;

class PassportConst {

    //SDK域名
    protected static String SDK_HOST = "https://passport-sdk.example";


    /**
     * Main data, passwords, tokens and guest data are kept in four separate preference files.
     */
    protected static final String SECURE_PREFERENCES_FILE = "newnbsdk.passport.xml";
    protected static final String SECURE_PREFERENCES_PWD_FILE = "newnbsdk.passport.pwd.xml";
    protected static final String SECURE_PREFERENCES_TOKEN = "newnbsdk.passport.token.xml";
    protected static final String SECURE_PREFERENCES_GUEST_FILE = "newnbsdk.passport.guest.xml";

    /**
     * Keys written into those files: login token, last username, all logged-in users, and the
     * guest account's name, uid, password and time.
     */
    protected static final String KEY_LOGIN_TOKEN = "BELSANO_PASSPORT_LOGIN_TOKEN";
    protected static final String KEY_LAST_USERNAME = "BELSANO_PASSPORT_LAST_USERNAME";
    protected static final String KEY_ALL_LOGIN_USERS = "BELSANO_PASSPORT_ALL_LOGIN_USERS";
    protected static final String KEY_GUEST_USER_NAME = "BELSANO_PASSPORT_GUEST_USER_NAME";
    protected static final String KEY_GUEST_UID = "BELSANO_PASSPORT_GUEST_UID";
    protected static final String KEY_GUEST_USER_PWD = "BELSANO_PASSPORT_GUEST_USER_PWD";
    protected static final String KEY_GUEST_TIME = "BELSANO_PASSPORT_GUEST_TIME";

    /**
     * Since the host has no trailing slash, host plus path yields exactly one slash between them.
     */
    protected static final String GUEST_REG_URI = "/passport/user/register-guest";
    protected static final String QUICK_REGISTER_URI = "/passport/user/register-quick";
    protected static final String REGISTER_URI = "/passport/user/register";
    protected static final String LOGIN_URI = "/passport/user/login";

    /**
     * The plain edit path takes the old password; the mobile and email reset paths take an auth
     * code instead.
     */
    protected static final String EDIT_PWD_URI = "/passport/user/edit-password";
    protected static final String EDIT_PWD_URI_PHONE = "/passport/mobile/reset-pass";
    protected static final String EDIT_PWD_URI_EMAIL = "/passport/email/reset-pass";
    protected static final String IS_BIND = "/passport/user/is-bind";


    /**
     * Each channel has a send-code path and a matching verify path.
     */
    protected static final String PHONE_CODE = "/passport/mobile/sendcode";
    protected static final String PHONE_CODE_VERIFY = "/passport/mobile/verify";
    protected static final String EMAIL_CODE = "/passport/email/sendcode";
    protected static final String EMAIL_CODE_VERIFY = "/passport/email/verify";

    protected static final String PHONE_FAST_LOGIN = "/passport/mobile/smslogin";
    protected static final String PHONE_BIND = "/passport/mobile/bind";
    protected static final String UDID_USERS_URI = "/passport/user/udid-users";
    protected static final String GAME_KEFU = "/platform/game/kefu";

}
