/*
 * Stand-in for the platform's android.net.http.AndroidHttpClient, which android-all 35 no longer
 * carries. Callback only compares a client's class with this one; nothing here does any work.
 */
package android.net.http;

import org.apache.http.client.HttpClient;

public abstract class AndroidHttpClient implements HttpClient {
}
