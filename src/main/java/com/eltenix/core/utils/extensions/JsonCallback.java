/*
 * Implemented by callers of CallbackExecutor.execute, which calls it after a successful read.
 */
package com.eltenix.core.utils.extensions;

import org.json.JSONObject;

/**
 * Receives a JSON answer on the main thread
 */
public interface JsonCallback {

    void onResponse(JSONObject response);
}
