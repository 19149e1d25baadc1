/*
 * Reports each okhttp3 Call to CallbackCore as one web request keyed by the Call object. execute
 * reports PRE_EXEC before the real call and one POST state after it, while enqueue only starts the
 * request and the instrumented Callback's onFailure or onResponse entry ends it. Every path goes
 * through the private update, which builds an OkReqStateParms; CallbackCore ignores POST states
 * after the first, so a call ends once.
 */
package com.dynatrace.android.callback;

import com.dynatrace.android.agent.Global;
import com.dynatrace.android.agent.util.Utility;

import java.io.IOException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Entry points for instrumented okhttp3 code: each call is tracked as one web request.
 */
public final class OkCallback {

    private static final String LOGTAG = "caa-aOkCallback";

    private OkCallback() {
    }

    public static void newInstance(OkHttpClient client) {
        if (Global.DEBUG) {
            Utility.zlogD(LOGTAG, "Created " + client);
        }
    }

    public static Response execute(Call call) throws IOException {
        update(call, CbConstants.WrStates.PRE_EXEC, null, null);
        try {
            Response response = call.execute();
            update(call, CbConstants.WrStates.POST_EXEC_OK, response, null);
            return response;
        } catch (IOException | RuntimeException e) {
            update(call, CbConstants.WrStates.POST_EXEC_ERR, null, e);
            throw e;
        }
    }

    /** Starts the request; the instrumented okhttp3 Callback ends it. */
    public static void enqueue(Call call, okhttp3.Callback callback) {
        // PRE_EXEC comes before enqueue so the start time is stored before a callback on another
        // thread can end the request.
        update(call, CbConstants.WrStates.PRE_EXEC, null, null);
        call.enqueue(callback);
    }

    public static void onFailure_ENTER(Call call, IOException e) {
        update(call, CbConstants.WrStates.POST_EXEC_ERR, null, e);
    }

    public static void onFailure_EXIT() {
        // the request has ended on enter
    }

    public static void onResponse_ENTER(Call call, Response response) {
        update(call, CbConstants.WrStates.POST_EXEC_OK, response, null);
    }

    public static void onResponse_EXIT() {
        // the request has ended on enter
    }

    // reports the state in safe mode, as Callback does
    private static void update(Call call, CbConstants.WrStates state, Response response, Exception e) {
        // Without a call there is no key to report under.
        if (call == null) {
            return;
        }
        OkReqStateParms parm = new OkReqStateParms(call, state);
        // Any exception from reading the response or describing the request is swallowed, and
        // logged only with DEBUG on, so the wrapped call's own outcome is not changed.
        try {
            if (response != null) {
                parm.respCode = response.code();
                parm.reason = response.message();
            }
            if (e != null) {
                parm.reason = e.toString();
            }
            CallbackCore.update(call, parm);
        } catch (Exception ex) {
            if (Global.DEBUG) {
                Utility.zlogD(LOGTAG, parm.toString(), ex);
            }
        }
    }

    static final class OkReqStateParms extends WebReqStateParms {
        final Call call;

        OkReqStateParms(Call call, CbConstants.WrStates state) {
            // Every okhttp3 state is reported as execute, enqueue included, with a request cookie
            // of 0.
            super(CbConstants.WrMethod.execute, state, 0);
            this.call = call;
        }

        @Override
        String getRequestDesc() {
            // Computed once per parms object: the URL without its query, cut to 250 characters.
            if (desc == null) {
                desc = Utility.trimWebRequest(call.request().url().toString());
            }
            return desc;
        }

        @Override
        String getRequestHost() {
            return call.request().url().host();
        }

        @Override
        String getRequestMethod() {
            return call.request().method();
        }

        @Override
        URL getUrl() {
            return call.request().url().url();
        }

        @Override
        public String getRequestClassName() {
            return getRequestClassName(call);
        }
    }
}
