/*
 * Declares the SDK entry points a game calls: setup with a Context and an NBResult, account, role
 * and payment actions, and forwarding of each Activity lifecycle and window callback. Results come
 * back through the registered NBResult instead of return values; isExitGame is the only method
 * that returns one.
 */
package com.belsano.helper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Map;

/**
 * The calls a game makes on the SDK (BELSANO implements it). Results reach the NBResult the game
 * registered.
 */
public interface BELSANOInterface {

    void registerListener(Context context, NBResult gameNBResult);

    /**
     * GameActivity calls login only from its NBResult once code 100 arrives, so init has to come
     * first.
     */
    void init(Context context, NBResult gameNBResult);

    void NBApplicationInit(Context context);

    void login();

    void submitServerAndRole(NBServerRoleSubmitTypes submitType, Map<String, String> info);

    void pay(NBPayInfo payInfo);

    void logout();

    void switchAccount();

    void exit();

    void bindPhone();

    void onStart();

    void onRestart();

    void onPause();

    void onResume();

    void onStop();

    void onDestroy();

    void finish();

    void onNewIntent(Intent intent);

    void onAttachedToWindow();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration newConfig);

    void onWindowFocusChanged(boolean hasFocus);

    void onSaveInstanceState(Bundle outState);

    boolean isExitGame();
}
