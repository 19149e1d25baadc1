package com.dynatrace.android.callback;

import java.net.URL;

/**
 * The state of one web request as a wrapped call reports it to CallbackCore.
 */
abstract class WebReqStateParms {

    CbConstants.WrMethod wrMethod;
    CbConstants.WrStates state;
    int requestCookie;

    /** Cached request name; see getRequestDesc. */
    String desc = null;
    String reason = null;
    int respCode = 0;
    /** Bytes sent and received; -1 until calcHttpMessageBytes knows them. */
    long requestLength = -1;
    long responseLength = -1;

    WebReqStateParms(CbConstants.WrMethod wrMethod, CbConstants.WrStates state, int requestCookie) {
        this.wrMethod = wrMethod;
        this.state = state;
        this.requestCookie = requestCookie;
    }

    abstract String getRequestDesc();

    abstract String getRequestHost();

    abstract String getRequestMethod();

    abstract URL getUrl();

    public abstract String getRequestClassName();

    String getRequestClassName(Object request) {
        return (request != null) ? request.getClass().getName() : "NA";
    }

    @Override
    public String toString() {
        return wrMethod + " " + state + " " + getRequestMethod() + " " + getRequestDesc()
                + " (" + getRequestClassName() + ")";
    }
}
