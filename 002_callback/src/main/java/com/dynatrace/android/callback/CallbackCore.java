package com.dynatrace.android.callback;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dynatrace.android.agent.AdkSettings;
import com.dynatrace.android.agent.Global;
import com.dynatrace.android.agent.util.Utility;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * The agent's state behind the static entry points: initialization, the web requests in flight
 * and the open user action. Each ended web request and user action is written to the Android log.
 */
final class CallbackCore {

    private static final String LOGTAG = "caa-aCallbackCore";

    enum ListenerActionType {
        Clicked, ItemClicked, PageSelected, ItemSelected, MenuItemClick, OptionsItemSelected, SwipeToRefresh
    }

    static final AtomicBoolean lcInitialized = new AtomicBoolean(false);
    static volatile Context appContext = null;

    /** The request each registered response handler reports its response code to. */
    static final Map<ResponseHandler<?>, UriReqStateParms> respHandlers =
            Collections.synchronizedMap(new WeakHashMap<ResponseHandler<?>, UriReqStateParms>());

    /**
     * Start time of each tracked request, keyed by the connection, the Apache call state or the
     * okhttp3 call; ENDED once it has been reported.
     */
    private static final Map<Object, Long> requests = new WeakHashMap<Object, Long>();
    private static final Long ENDED = Long.valueOf(-1);

    private static UserAction openAction = null;

    private CallbackCore() {
    }

    static void init(Context context) {
        if (context == null || !lcInitialized.compareAndSet(false, true)) {
            return;
        }
        appContext = context;
        AdkSettings.getInstance().init(context);
        Utility.zlogD(LOGTAG, "Agent " + Global.VERSION + " started for " + context.getPackageName());
    }

    static void addConnection(HttpURLConnection conn, boolean opened) {
        if (Global.DEBUG) {
            Utility.zlogD(LOGTAG, (opened ? "Opened " : "Created ") + conn.getURL());
        }
    }

    static void addHttpReq(HttpRequestBase request) {
        if (Global.DEBUG) {
            Utility.zlogD(LOGTAG, "Created " + request.getRequestLine());
        }
    }

    /** A connection makes one request, however many of its calls are wrapped. */
    static void updateConnection(ConnStateParms parm) {
        update(parm.conn, parm);
    }

    /** Each execute is one request; its response handler is registered with its start. */
    static void updateRequest(UriReqStateParms parm, ResponseHandler<?> respHandler) {
        if (respHandler != null && parm.state == CbConstants.WrStates.PRE_EXEC) {
            respHandlers.put(respHandler, parm);
        }
        update(parm, parm);
    }

    /** PRE_EXEC starts the request of key; the first POST state ends it, later ones are ignored. */
    static void update(Object key, WebReqStateParms parm) {
        long duration;
        synchronized (requests) {
            Long start = requests.get(key);
            if (parm.state == CbConstants.WrStates.PRE_EXEC) {
                if (start == null) {
                    requests.put(key, Long.valueOf(System.currentTimeMillis()));
                }
                return;
            }
            if (start == null || start.equals(ENDED)) {
                return;
            }
            requests.put(key, ENDED);
            duration = System.currentTimeMillis() - start.longValue();
        }
        String line = "WebRequest " + parm.getRequestMethod() + " " + parm.getRequestDesc()
                + " code=" + parm.respCode + " reason=" + parm.reason
                + " sent=" + parm.requestLength + " received=" + parm.responseLength
                + " duration=" + duration + "ms";
        synchronized (CallbackCore.class) {
            if (openAction != null) {
                openAction.webRequests.add(parm.getRequestDesc());
                line += " action=" + openAction.name;
            }
        }
        Utility.zlogD(LOGTAG, line);
    }

    /** Opens a user action; one entered while another is open belongs to the outer one. */
    static synchronized void onUserActionEnter(ListenerActionType type, View view) {
        if (openAction != null) {
            openAction.depth++;
            return;
        }
        openAction = new UserAction(actionName(type, view));
    }

    static synchronized void onUserActionExit(ListenerActionType type) {
        if (openAction == null || --openAction.depth > 0) {
            return;
        }
        Utility.zlogD(LOGTAG, "UserAction " + openAction.name
                + " duration=" + (System.currentTimeMillis() - openAction.start) + "ms"
                + " webRequests=" + openAction.webRequests);
        openAction = null;
    }

    private static String actionName(ListenerActionType type, View view) {
        if (view == null) {
            return type.name();
        }
        CharSequence label = view.getContentDescription();
        if ((label == null || label.length() == 0) && view instanceof TextView) {
            label = ((TextView) view).getText();
        }
        if (label == null || label.length() == 0) {
            label = view.getClass().getSimpleName();
        }
        return type.name() + " on " + label;
    }

    private static final class UserAction {
        final String name;
        final long start = System.currentTimeMillis();
        final List<String> webRequests = new ArrayList<String>();
        int depth = 1;

        UserAction(String name) {
            this.name = name;
        }
    }
}
