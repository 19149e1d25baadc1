/*
 * Estimates how many bytes an HttpURLConnection request sent and received by reading private
 * fields of the platform's HTTP implementation through reflection and adding up the request line,
 * status line, headers and bodies. calcHttpMessageBytes is the entry point. It first checks that
 * the connection class is the one expected for the running SDK level. It then walks either the
 * Android 4.x engine (calcHttpMessageBytesAPI19 with handleGzipResponse) or the later engine's
 * request and response objects, including any chain of prior responses. Results go into
 * requestLength and responseLength from WebReqStateParms, and a reflection failure is caught and
 * only logged in debug builds, leaving the values set so far.
 */
package com.dynatrace.android.callback;

import android.os.Build;

import com.dynatrace.android.agent.Global;
import com.dynatrace.android.agent.util.Utility;

import java.io.FilterInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Keeps the tracked connection. The method, state and request cookie are passed on to
 * WebReqStateParms.
 */
class ConnStateParms extends WebReqStateParms {

    private static final String LOGTAG = "caa-aConnStateParms";

    /**
     * The descriptive getters below fall back to "NA" or null when this is null.
     */
    HttpURLConnection conn;

    ConnStateParms(HttpURLConnection conn, CbConstants.WrMethod wrMethod, CbConstants.WrStates wrState, int requestCookie) {
        super(wrMethod, wrState, requestCookie);
        this.conn = conn;
    }

    /**
     * Position of the "Content-Length" value in HttpMessageDataAPI19.headerValues, because both
     * callers pass that name as the first header name.
     */
    private static final int INDEX_CONTENT_LENGTH = 0;

    /**
     * Counts the characters of "METHOD SP Request-URI SP HTTP/1.1" without its CRLF; the 9 is one
     * space plus the 8 characters of the version. Example: GET, path "/a", query "x=1" gives
     * 3+1+9=13, plus 2 for the path is 15, plus 1+3 for the query is 19, which matches "GET /a?x=1
     * HTTP/1.1".
     */
    private static int calcRequestFirstLineLength(String method, String urlPath, String urlQuery){
        //     First line of the entity is the request-line. The request-line begins with a method token, followed by the Request-URI and the protocol version, and ending with CRLF.
        //     [Method SP Request-URI SP HTTP-Version CRLF]

        int requestLineLength = method.length() + 1 // method SP
                + 9; // [SP HTTP/1.1]

        // A null or empty path is counted as the single character "/".
        if(urlPath == null || urlPath.length() < 1){
            //Request-URI == "/" if no Path
            requestLineLength += 1;
        }else{
            requestLineLength += urlPath.length();
        }
        // A null query adds nothing, but an empty query still counts its '?'.
        if(urlQuery != null) {
            requestLineLength += 1 + urlQuery.length(); // '?' + Query
        }
        return requestLineLength;
    }

    /**
     * Used below Android N, where the request's url field holds a java.net.URL.
     */
    private static int calcRequestFirstLineLength(URL oURL, String method){
        String path = oURL.getPath();
        String query = oURL.getQuery();

        return calcRequestFirstLineLength(method, path, query);
    }

    /**
     * From Android N on, the url field holds another type, so its declared encodedPath and query
     * methods are called reflectively; a null result is treated as an absent path or query.
     */
    private static int calcRequestFirstLineLengthAPI24(Object oURL, String method) throws Exception{
        Method uriMethod = oURL.getClass().getDeclaredMethod("encodedPath");
        uriMethod.setAccessible(true);
        Object oPath = uriMethod.invoke(oURL);
        String path = (oPath == null) ? null : oPath.toString();
        uriMethod = oURL.getClass().getDeclaredMethod("query");
        uriMethod.setAccessible(true);
        Object oQuery = uriMethod.invoke(oURL);
        String query = (oQuery == null) ? null : oQuery.toString();

        return calcRequestFirstLineLength(method, path, query);
    }

    @SuppressWarnings("all")
    private static long calcHttpRequestLength(Object objRequest) throws Exception {
        Field fieldReqMethod = objRequest.getClass().getDeclaredField("method");
        fieldReqMethod.setAccessible(true);
        Object objMethod = fieldReqMethod.get(objRequest);
        Field fieldReqUrl = objRequest.getClass().getDeclaredField("url");
        fieldReqUrl.setAccessible(true);
        Object url = fieldReqUrl.get(objRequest);

        int requestLineLength = 0;
        // The SDK level decides which url type to expect and so which helper measures the request
        // line.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            requestLineLength = calcRequestFirstLineLength((URL)url, objMethod.toString());
        }else{
            requestLineLength = calcRequestFirstLineLengthAPI24(url, objMethod.toString());
        }

        Field fieldReqHeaders = objRequest.getClass().getDeclaredField("headers");
        fieldReqHeaders.setAccessible(true);
        Object objReqHeaders = fieldReqHeaders.get(objRequest);
        // The count relies on toString producing one "Name: value" line per header, separated by
        // newlines.
        String reqHeaderStr = objReqHeaders.toString();
        String[] reqHeaders = reqHeaderStr.split("\n");
        int reqHeadersLength = 2; // trailing CRLF
        long reqContentLength = 0;
        for (int kk=0; kk<reqHeaders.length; kk++){
            reqHeadersLength += reqHeaders[kk].length() + 2; // trailing CRLF
            // The match is case-sensitive and a later match overwrites an earlier one. The
            // substring skips the name plus ": ", so "Content-Length: 42" parses as 42.
            if (reqHeaders[kk].startsWith("Content-Length")){
                reqContentLength = Long.parseLong(
                        reqHeaders[kk].substring("Content-Length".length()+2, reqHeaders[kk].length()).trim()
                );
            }
        }
        return requestLineLength + 2 + reqHeadersLength + reqContentLength; // request-line CRLF
    }

    /**
     * Below Android M the status line is read as a string from a nested statusLine field. From M
     * on it is rebuilt as protocol SP code SP message; for example 8 characters of protocol, code
     * 200 and "OK" give 8+1+3+1+2=15.
     */
    @SuppressWarnings("all")
    private static long calcHttpResponseLength(Object objResponse) throws Exception {
        int statusLineLength = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            Field fieldStatusLine = objResponse.getClass().getDeclaredField("statusLine");
            fieldStatusLine.setAccessible(true);
            Object objStatusLine = fieldStatusLine.get(objResponse);
            Field fieldInnerStatusLine = objStatusLine.getClass().getDeclaredField("statusLine");
            fieldInnerStatusLine.setAccessible(true);
            statusLineLength = fieldInnerStatusLine.get(objStatusLine).toString().length();
        }else{
            Field fieldProtocol = objResponse.getClass().getDeclaredField("protocol");
            fieldProtocol.setAccessible(true);
            Object objProtocol = fieldProtocol.get(objResponse);
            Field fieldCode = objResponse.getClass().getDeclaredField("code");
            fieldCode.setAccessible(true);
            Object objCode = fieldCode.get(objResponse);
            Field fieldMessage = objResponse.getClass().getDeclaredField("message");
            fieldMessage.setAccessible(true);
            Object objMessage = fieldMessage.get(objResponse);
            statusLineLength = objProtocol.toString().length()
                    + 1 // SP
                    + objCode.toString().length()
                    + 1 // SP
                    + objMessage.toString().length();
        }

        Field fieldHeaders = objResponse.getClass().getDeclaredField("headers");
        fieldHeaders.setAccessible(true);
        Object objHeaders = fieldHeaders.get(objResponse);
        String headerStr = objHeaders.toString();
        String[] headers = headerStr.split("\n");
        int respHeadersLength = 2; // trailing CRLF
        long contentLength = 0;
        for (int kk=0; kk<headers.length; kk++){
            // Headers starting with "X-Android" are neither counted nor searched for
            // Content-Length.
            if (headers[kk].startsWith("X-Android")) {
                // do not add X-Android-MessageThreadId, X-Android-Sent-Millis, X-Android-Received-Millis to resp length
            }else{
                respHeadersLength += headers[kk].length() + 2; // trailing CRLF
                if (headers[kk].startsWith("Content-Length")){
                    contentLength = Long.parseLong(
                            headers[kk].substring("Content-Length".length()+2, headers[kk].length()).trim()
                    );
                }
            }
        }
        // Status line plus its CRLF, the header block with its closing blank line, and the body
        // length when a Content-Length header was seen.
        return statusLineLength + 2 + respHeadersLength + contentLength; // status-line CRLF
    }

    /**
     * Measures an Android 4.x message whose headers object keeps its first line in the named field
     * and its headers in namesAndValues, a flat list of alternating names and values. The header
     * length is the first line plus CRLF, plus each non-X-Android pair counted as name + ": " +
     * value + CRLF, plus the blank line. The values of headerNames are returned in the same order.
     */
    @SuppressWarnings("all")
    private static HttpMessageDataAPI19 calcHttpMessageLengthAPI19(Object objMessage, String firstLineFieldName, String... headerNames) throws Exception {
        Field fieldHeaders = objMessage.getClass().getDeclaredField("headers");
        fieldHeaders.setAccessible(true);
        Object objHeaders = fieldHeaders.get(objMessage);

        Field fieldFirstLine = objHeaders.getClass().getDeclaredField(firstLineFieldName);
        fieldFirstLine.setAccessible(true);
        int firstLineLength = fieldFirstLine.get(objHeaders).toString().length();

        Field fieldNamesAndValues = objHeaders.getClass().getDeclaredField("namesAndValues");
        fieldNamesAndValues.setAccessible(true);
        List<String> namesAndValues = (List<String >)fieldNamesAndValues.get(objHeaders);
        int respHeadersLength = 2; // trailing CRLF

        // Steps over name/value pairs, so the list is read as even-sized with names at even
        // indexes; for example "Host","a" adds 4+2+1+2=9.
        for(int kk=0; kk<namesAndValues.size(); kk+=2){
            if( namesAndValues.get(kk).startsWith("X-Android")){
                // do not add X-Android-MessageThreadId, X-Android-Sent-Millis, X-Android-Received-Millis to resp length
                continue;
            }
            respHeadersLength += namesAndValues.get(kk).length() + 2 + namesAndValues.get(kk+1).length() + 2; // trailing CRLF
        }

        HttpMessageDataAPI19 retData = new HttpMessageDataAPI19();
        retData.namesAndValues = namesAndValues;
        retData.headerValues = new String[headerNames.length];
        for(int ii=0; ii<headerNames.length; ii++){
            // The lookup uses the full list, so it also finds X-Android headers that were left out
            // of the length.
            retData.headerValues[ii] = findHeaderValueAPI19(namesAndValues, headerNames[ii]);
        }
        retData.headerLength = firstLineLength + 2 + respHeadersLength;

        return retData;
    }

    /**
     * Compares names case-insensitively and returns the value of the first match, or null when no
     * name matches.
     */
    private static String findHeaderValueAPI19(List<String> namesAndValues, String headerName){
        for (int kk=0; kk<namesAndValues.size(); kk+=2){
            if ( headerName.equalsIgnoreCase(namesAndValues.get(kk)) ) {
                return namesAndValues.get(kk+1);
            }
        }
        return null;
    }

    /**
     * Carries calcHttpMessageLengthAPI19's results: the header length without body, the requested
     * header values (null where absent), and the raw pair list for further lookups.
     */
    private static class HttpMessageDataAPI19{
        long headerLength = 0;
        String[] headerValues = null;
        List<String> namesAndValues = null;
    }

    /**
     * Caches the result in desc. The first call stores "NA" or the trimmed URL, and later calls
     * return that stored string.
     */
    @Override
    String getRequestDesc() {
        if (desc != null) {
            return desc;
        }

        desc = "NA";
        if (conn != null) {
            desc = Utility.trimWebRequest(conn.getURL().toString());
        }
        return desc;
    }

    /**
     * Not cached, unlike the description; it is read from the connection's URL on each call.
     */
    @Override
    String getRequestHost() {
        String host = "NA";
        if (conn != null) {
            host = conn.getURL().getHost();
        }
        return host;
    }

    @Override
    String getRequestMethod() {
        return (conn != null) ? conn.getRequestMethod() : "NA";
    }

    @Override
    URL getUrl() {
        return (conn != null) ? conn.getURL() : null;
    }

    @Override
    public String getRequestClassName() {
        return getRequestClassName(conn);
    }

    /**
     * Gives the exact implementation class name expected for the SDK range. Below Ice Cream
     * Sandwich it returns null, so no class name matches and byte counting is skipped.
     */
    private String getAndroidSdkClassName(boolean isHttpsConn){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            return isHttpsConn ?
                    "com.android.okhttp.internal.huc.HttpsURLConnectionImpl" :
                    "com.android.okhttp.internal.huc.HttpURLConnectionImpl";
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            return isHttpsConn ?
                    "libcore.net.http.HttpsURLConnectionImpl" :
                    "libcore.net.http.HttpURLConnectionImpl";
        }else{
            return null;
        }
    }

    private boolean isImplementationSupported(boolean isHttpsConn){
        // An exact name match, so subclasses or wrapping connections are not accepted.
        return conn.getClass().getName().equals(getAndroidSdkClassName(isHttpsConn));
    }

    /**
     * Must run after the exchange has taken place, because it reads the request and response
     * objects the engine holds.
     */
    void calcHttpMessageBytes() {
        // Once both lengths are non-negative it returns at once, so repeated calls do not add
        // prior-response lengths a second time.
        if (requestLength >= 0 && responseLength >= 0) {
            return;
        }

        boolean isHttpsConn = (conn instanceof HttpsURLConnection) ;
        // When the class is not the expected one, the lengths keep their current values.
        if (!isImplementationSupported(isHttpsConn)){
            if (Global.DEBUG) {
                Utility.zlogW(LOGTAG, "deactivate byte calculation for class " + conn.getClass().getName() + " of request " + getRequestDesc());
            }
            return;
        }

        try {
            // Android 4.x keeps request and response headers directly on the engine, so a separate
            // path is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){ // Android 4.x
                calcHttpMessageBytesAPI19(isHttpsConn);
                return;
            }

            Object httpURLConnectionImpl = conn; // HttpURLConnectionImpl for HTTP, DelegatingHttpsURLConnection for HTTPS
            // For HTTPS, the connection's delegate field holds the HTTP connection that owns the
            // engine.
            if (isHttpsConn) {
                Field fieldHttpURLConnectionImpl = conn.getClass().getDeclaredField("delegate");
                fieldHttpURLConnectionImpl.setAccessible(true);
                httpURLConnectionImpl = fieldHttpURLConnectionImpl.get(conn);
            }

            Field fieldHttpEngine = httpURLConnectionImpl.getClass().getDeclaredField("httpEngine");
            fieldHttpEngine.setAccessible(true);
            Object objHttpEngine = fieldHttpEngine.get(httpURLConnectionImpl);

            // The request measured is the engine's networkRequest, and the response is the
            // networkResponse held inside userResponse.
            Field fieldRequest = objHttpEngine.getClass().getDeclaredField("networkRequest");
            fieldRequest.setAccessible(true);
            Object objRequest = fieldRequest.get(objHttpEngine);
            Field fieldUserResponse = objHttpEngine.getClass().getDeclaredField("userResponse");
            fieldUserResponse.setAccessible(true);
            Object objUserResponse = fieldUserResponse.get(objHttpEngine);
            Field fieldResponse = objUserResponse.getClass().getDeclaredField("networkResponse");
            fieldResponse.setAccessible(true);
            Object objResponse = fieldResponse.get(objUserResponse);

            requestLength = calcHttpRequestLength(objRequest);
            responseLength = calcHttpResponseLength(objResponse);

            // Looked up once so that each stored prior request is passed through the engine's
            // networkRequest method before it is measured, matching how the current request was
            // obtained.
            Method method = objHttpEngine.getClass().getDeclaredMethod("networkRequest", Class.forName("com.android.okhttp.Request"));
            method.setAccessible(true);

            Field fieldPriorResponse = objHttpEngine.getClass().getDeclaredField("priorResponse");
            fieldPriorResponse.setAccessible(true);
            Object priorResponse = fieldPriorResponse.get(objHttpEngine);
            // The field handles are taken from the first prior response's class and reused for
            // every response further down the chain.
            if (priorResponse != null) {
                fieldPriorResponse = priorResponse.getClass().getDeclaredField("priorResponse");
                fieldPriorResponse.setAccessible(true);
                fieldRequest = priorResponse.getClass().getDeclaredField("request");
                fieldRequest.setAccessible(true);
                // add the lengths of all earlier requests/responses (e.g. redirects)
                while(priorResponse != null){
                    // Each pass adds one earlier exchange. With a single redirect, for example,
                    // both lengths become the sum of two requests and two responses.
                    objRequest = fieldRequest.get(priorResponse);
                    requestLength += calcHttpRequestLength(method.invoke(objHttpEngine, objRequest));
                    responseLength += calcHttpResponseLength(priorResponse);
                    // The walk ends when a response has no prior response.
                    priorResponse = fieldPriorResponse.get(priorResponse);
                }
            }
        } catch (Exception e) {
            // Only logged. A failure after requestLength was assigned leaves that value set while
            // responseLength may still be unset.
            if (Global.DEBUG) {
                Utility.zlogE(LOGTAG, e.getMessage(), e);
            }
        }
    }

    /**
     * For HTTPS, the httpEngine field is declared on the delegate's superclass, and the header
     * fields are declared on the engine's superclass, so those classes are used for the lookups.
     */
    private void calcHttpMessageBytesAPI19(boolean isHttpsConn) throws Exception {
        Object httpURLConnectionImpl = conn; // HttpURLConnectionImpl for HTTP, DelegatingHttpsURLConnection for HTTPS
        Class clazzConn = httpURLConnectionImpl.getClass();
        if (isHttpsConn) {
            Field fieldHttpURLConnectionImpl = httpURLConnectionImpl.getClass().getDeclaredField("delegate");
            fieldHttpURLConnectionImpl.setAccessible(true);
            httpURLConnectionImpl = fieldHttpURLConnectionImpl.get(httpURLConnectionImpl);
            clazzConn = httpURLConnectionImpl.getClass().getSuperclass();
        }

        Field fieldHttpEngine = clazzConn.getDeclaredField("httpEngine");
        fieldHttpEngine.setAccessible(true);
        Object objHttpEngine = fieldHttpEngine.get(httpURLConnectionImpl);

        Class clazzEngine = objHttpEngine.getClass();
        if (isHttpsConn){
            clazzEngine = clazzEngine.getSuperclass();
        }

        Field fieldRequestHeaders = clazzEngine.getDeclaredField("requestHeaders");
        fieldRequestHeaders.setAccessible(true);
        Object objRequest = fieldRequestHeaders.get(objHttpEngine);

        Field fieldResponseHeaders = clazzEngine.getDeclaredField("responseHeaders");
        fieldResponseHeaders.setAccessible(true);
        Object objResponse = fieldResponseHeaders.get(objHttpEngine);

        HttpMessageDataAPI19 requestData = null;
        // Below KitKat the request's first line is stored in a field named "statusLine"; from
        // KitKat on it is "requestLine".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){ // <= Android 4.3
            requestData = calcHttpMessageLengthAPI19(objRequest, "statusLine", "Content-Length");
        }else{
            requestData = calcHttpMessageLengthAPI19(objRequest, "requestLine", "Content-Length");
        }

        // The body is counted only when Content-Length is present; otherwise the request length is
        // the header length alone.
        if (requestData.headerValues[INDEX_CONTENT_LENGTH] != null){
            requestLength = requestData.headerLength + Long.parseLong(requestData.headerValues[INDEX_CONTENT_LENGTH]);
        }else{
            requestLength = requestData.headerLength;
        }

        HttpMessageDataAPI19 responseData = calcHttpMessageLengthAPI19(objResponse, "statusLine", "Content-Length");
        if (responseData.headerValues[INDEX_CONTENT_LENGTH] != null){
            responseLength = responseData.headerLength + Long.parseLong(responseData.headerValues[INDEX_CONTENT_LENGTH]);
        }else{
            responseLength = responseData.headerLength;
        }

        // These three header checks decide which gzip adjustments handleGzipResponse applies to
        // responseLength.
        boolean hasContentLength = (responseData.headerValues[INDEX_CONTENT_LENGTH] != null);
        boolean hasContentEncoding = (findHeaderValueAPI19(responseData.namesAndValues, "Content-Encoding") != null);
        boolean isChunkedBody = (findHeaderValueAPI19(responseData.namesAndValues, "Transfer-Encoding") != null);
        handleGzipResponse(clazzEngine, objHttpEngine, hasContentLength, hasContentEncoding, isChunkedBody);

    }

    /**
     * Applies only when the engine's transparentGzip flag is set and its responseBodyIn is a
     * GZIPInputStream, and at least one of Content-Length and Content-Encoding is missing. With no
     * Content-Length and no Transfer-Encoding it adds 10, then bytesRemaining + 16 + its decimal
     * digit count + 2; for example 300 remaining gives 10+300+16+3+2=331. With no Content-Encoding
     * it adds 24 more.
     */
    private void handleGzipResponse(Class clazzObject, Object object, boolean hasContentLength, boolean hasContentEncoding, boolean isChunkedBody) throws Exception{
        // catch GZIPInputStream for response
        if (!hasContentLength || !hasContentEncoding){
            Field fieldTransparentGzip = clazzObject.getDeclaredField("transparentGzip");
            fieldTransparentGzip.setAccessible(true);
            Boolean transparentGzip = (Boolean) fieldTransparentGzip.get(object);
            if (transparentGzip){
                Field fieldResponseBodyIn = clazzObject.getDeclaredField("responseBodyIn");
                fieldResponseBodyIn.setAccessible(true);
                Object objResponseBodyIn = fieldResponseBodyIn.get(object);
                if (objResponseBodyIn instanceof GZIPInputStream){
                    if (!hasContentLength && !isChunkedBody){
                        responseLength += 10;
                        // GZIPInputStream is a FilterInputStream, so its in field gives the
                        // underlying body stream, whose bytesRemaining field is read next.
                        Field fieldIn = FilterInputStream.class.getDeclaredField("in");
                        fieldIn.setAccessible(true);
                        objResponseBodyIn  = fieldIn.get(objResponseBodyIn);
                        Field fieldBytesRemaining= objResponseBodyIn.getClass().getDeclaredField("bytesRemaining");
                        fieldBytesRemaining.setAccessible(true);
                        Integer bytesRemaining = (Integer)fieldBytesRemaining.get(objResponseBodyIn);
                        responseLength += bytesRemaining.intValue() + 16 + bytesRemaining.toString().length() + 2;
                    }
                    if (!hasContentEncoding){
                        responseLength += 24;
                    }
                }
            }
        }
    }

}
