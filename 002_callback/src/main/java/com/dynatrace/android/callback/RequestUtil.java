package com.dynatrace.android.callback;

import com.dynatrace.android.agent.Global;
import com.dynatrace.android.agent.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpPost;

/**
 * Reads form fields from the bodies of Apache HTTP client requests.
 */
class RequestUtil {
    private static final String LOGTAG = "caa-aRequestUtil";
    
    private final static String VALUE_SEP = "=";
    private final static String FAILED_MSG = "Failed to fetch ";
    
    /**
     * Retrieves the value with <code>key</code> from the given <code>request</code>. 
     * <br><br>
     * Supported requests are: <br>
     * - POST<br>
     * <br>
     * Returns <code>null</code> if <code>key</code> does not exist.
     * 
     * @param key     the requested key
     * @param request the request
     * @return the value of the given key, or <code>null</code> if the key does not exist or is not supported
     */
    static String findInRequest(String key, HttpRequest request) {

        // Only HttpPost is searched. Any other request type gives null.
        if (request instanceof HttpPost) {
            return findInPostRequest(key, (HttpPost) request);
            
        } else {
            return null;
        }
    }
    
    /**
     * @see RequestUtil#findInRequest(String, HttpRequest)
     */
    static String findInPostRequest(String key, HttpPost request) {
        
        String value = null;
        
        if (request == null || key == null || key.length() < 1) {
            return value;
        }
        
        HttpEntity entity = request.getEntity();
        // Only repeatable entities are read. writeTo on a one-shot entity would use up content the
        // request still has to send.
        if (entity == null || !entity.isRepeatable()) {
            
            if (Global.DEBUG) {
                Utility.zlogD(LOGTAG, FAILED_MSG + key);
            }
            
            return value;
        }
        
        // Only the starting buffer size is capped. The whole body is still written out. An unknown
        // length (-1) starts with an empty buffer.
        int length = (int) entity.getContentLength();
        if (length > 500) {
            length = 500;
        }
        // unknown content length
        if (length < 0) {
            length = 0;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
        
        String body;
        try {
            entity.writeTo(baos);
            // The bytes are turned into text with the platform default charset.
            body = baos.toString();
            baos = null;
            entity = null;
            
        } catch (IOException e) {
            Utility.zlogD(LOGTAG, FAILED_MSG + key, e);
            return value;
        }
        
        // The body is searched for the first field "key=" (at the start or after a '&'), and only
        // its value is URL-decoded. For example, in "a=1&b=22" with key "b", keyIdx=4, valueIdx=5,
        // and with no later '&' the end is the body length 8, so the value is "22".
        int keyIdx = ("&" + body).indexOf("&" + key + VALUE_SEP);
        int valueIdx = -1;
        int fieldEndIdx = -1;
        
        if (keyIdx >= 0) {
            valueIdx = body.indexOf(VALUE_SEP, keyIdx);
            fieldEndIdx = body.indexOf('&', keyIdx);
            if (valueIdx > 0 && fieldEndIdx < 0) {
                fieldEndIdx = body.length();
            }
        }
        
        // An empty value such as "b=" at the end gives null, not "".
        // A value that does not decode, such as "50%", gives null too.
        if (fieldEndIdx > valueIdx + 1 && valueIdx > keyIdx) {
            try {
                value = URLDecoder.decode(body.substring(valueIdx + 1, fieldEndIdx), "UTF-8");
                
            } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
                Utility.zlogD(LOGTAG, FAILED_MSG + key, e);
            }
        }
        
        return value;
    }
    

}
