package com.belsano.helper;

import org.json.JSONObject;

/**
 * Answer of an NBHTTP request, delivered on the main thread: onSuccess for code 200, onFailed for
 * any other code, or {"code":999} when there was no usable answer.
 */
public interface NBHTTPResult {

    /**
     * Gets the whole answer. NB reads its values under "data".
     */
    void onSuccess(JSONObject result);

    void onFailed(JSONObject result);
}
