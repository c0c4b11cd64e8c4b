package com.belsano.helper;

import java.util.Collections;
import java.util.Map;

/**
 * Receives an SDK result: a code (100 init, 200 login, 300 pay, ...) and its content.
 */
public interface NBResult {

    /**
     * The content of a result that carries no values.
     */
    Map<String, String> DEFAULT_RESULT = Collections.emptyMap();

    /**
     * Called once per result. Content may be DEFAULT_RESULT, which is empty and can't be written
     * to.
     */
    void onResult(int nbResultCode, Map<String, String> content);
}
