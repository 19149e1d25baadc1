package com.dynatrace.android.callback;

import com.dynatrace.android.agent.util.Utility;

import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * The state of one request executed through an Apache HttpClient.
 */
class UriReqStateParms extends WebReqStateParms {

    final HttpClient client;
    final HttpHost target;
    final HttpRequest request;
    final HttpContext context;
    /** True for the clients whose execution context shows the request as it was sent. */
    final boolean useHttpBytesFeature;

    UriReqStateParms(HttpClient client, HttpHost target, HttpRequest request, HttpContext context,
                     CbConstants.WrMethod wrMethod, CbConstants.WrStates wrState, int requestCookie,
                     boolean useHttpBytesFeature) {
        super(wrMethod, wrState, requestCookie);
        this.client = client;
        this.target = target;
        this.request = request;
        this.context = context;
        this.useHttpBytesFeature = useHttpBytesFeature;
    }

    @Override
    String getRequestDesc() {
        if (desc == null) {
            URL url = getUrl();
            desc = (url != null) ? Utility.trimWebRequest(url.toString()) : "NA";
        }
        return desc;
    }

    @Override
    String getRequestHost() {
        URL url = getUrl();
        return (url != null) ? url.getHost() : "NA";
    }

    @Override
    String getRequestMethod() {
        return (request != null) ? request.getRequestLine().getMethod() : "NA";
    }

    /** The request's URI, resolved against the target host when it is relative. */
    @Override
    URL getUrl() {
        if (request == null) {
            return null;
        }
        String uri = request.getRequestLine().getUri();
        try {
            if (uri.contains("://") || target == null) {
                return new URL(uri);
            }
            return new URL(target.toURI() + (uri.startsWith("/") ? "" : "/") + uri);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getRequestClassName() {
        return getRequestClassName(request);
    }

    /**
     * Counts request and response once, as they stand on the wire: first line, headers and
     * declared body length. The request the client really sent, with the headers it added, is
     * taken from the execution context where the client left it there.
     */
    void calcHttpMessageBytes(HttpResponse response) {
        if ((requestLength >= 0 && responseLength >= 0) || request == null || response == null) {
            return;
        }
        HttpRequest sent = request;
        Object contextRequest = (context != null) ? context.getAttribute(ExecutionContext.HTTP_REQUEST) : null;
        if (contextRequest instanceof HttpRequest) {
            sent = (HttpRequest) contextRequest;
        }
        HttpEntity sentEntity = (request instanceof HttpEntityEnclosingRequest)
                ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
        requestLength = messageLength(sent.getRequestLine().toString(), sent.getAllHeaders(), sentEntity);
        responseLength = messageLength(response.getStatusLine().toString(), response.getAllHeaders(), response.getEntity());
    }

    private static long messageLength(String firstLine, Header[] headers, HttpEntity entity) {
        long length = firstLine.length() + 2 + 2; // first line CRLF, blank line CRLF
        for (Header header : headers) {
            length += header.getName().length() + 2 + header.getValue().length() + 2; // "Name: value" CRLF
        }
        if (entity != null && entity.getContentLength() > 0) {
            length += entity.getContentLength();
        }
        return length;
    }
}
