package com.belsano.example;

import android.app.Activity;
import android.os.Bundle;

import com.belsano.helper.NBResult;
import com.belsano.main.BELSANO;

import java.util.Map;

/**
 * A game's one screen: it starts the SDK, logs in once init answers 100, forwards its lifecycle,
 * and prints every result the SDK gives.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BELSANO.getInstance().init(this, new NBResult() {
            @Override
            public void onResult(int nbResultCode, Map<String, String> content) {
                System.out.println("NBResult " + nbResultCode + " " + content);
                // Only 100 starts the login. Any other code, including a failed init, is just
                // printed.
                if (nbResultCode == 100) {
                    BELSANO.getInstance().login();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        BELSANO.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        // The SDK is told of the pause and the destroy before super runs. On resume it is told
        // after super.
        BELSANO.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        BELSANO.getInstance().onDestroy();
        super.onDestroy();
    }
}
