package com.dynatrace.android.callback;

/**
 * Names of the wrapped web request calls and of the states each call reports.
 */
final class CbConstants {

    private CbConstants() {
    }

    /** The wrapped call that reports a state. */
    enum WrMethod {
        getInputStream, getOutputStream, getResponseCode, execute, enqueue
    }

    /** PRE_EXEC before the real call, one of the POST states after it. */
    enum WrStates {
        PRE_EXEC, POST_EXEC_OK, POST_EXEC_ERR
    }
}
