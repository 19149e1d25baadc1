/*
 * Receives calls placed into an app's code and forwards them to CallbackCore and LcContext, so
 * that app startup, activity lifecycle steps, HTTP traffic and user actions are recorded. The
 * lifecycle hooks start CallbackCore lazily on the first Application or Activity onCreate. After
 * that they pass each step to the activity lifecycle callbacks while lifecycle tracking is in
 * effect. The HTTP wrappers make the real HttpURLConnection or HttpClient call themselves and
 * report a parameter object to CallbackCore before the call and again with its outcome, then
 * return the result or rethrow the exception unchanged. User-action hooks come in ENTER/EXIT pairs
 * keyed by a listener action type, and menu items become throwaway views that carry their title.
 */
package com.dynatrace.android.callback;

import android.app.Activity;
import android.app.Application;
import android.net.http.AndroidHttpClient;
import android.view.MenuItem;
import android.view.View;

import com.dynatrace.android.agent.AdkSettings;
import com.dynatrace.android.agent.CookieCreator;
import com.dynatrace.android.agent.Global;
import com.dynatrace.android.agent.util.Utility;
import com.dynatrace.android.app.LcContext;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Entry point for (Java) bytecode instrumentation.
 * <p>
 * Usage: Must be called ONLY from instrumented code
 */
public final class Callback {

  /**
   * Tag for the debug log lines written when Global.DEBUG is set, including the exceptions that
   * the two update helpers swallow.
   */
  private static final String LOGTAG = "caa-aCallback";

  // Cache for calling getTitle on MenuItems
  private static Method sh_menuItem_getTitle = null;

  /**
   * Private so the class is used only through its static entry points and is never instantiated.
   */
  private Callback() {  
  }
  
////////////////// normal callback methods ///////////////////////////////////////////////  
  public static void onCreate(Application app) {
	  // Starts CallbackCore on whichever onCreate arrives first while lcInitialized is still
	  // false; a null application skips initialization entirely.
	  if ( (!CallbackCore.lcInitialized.get()) && (app != null) ) {
		  if (Global.DEBUG) {
			  Utility.zlogD(LOGTAG, "Initializing from application onCreate");
		  }
		  CallbackCore.init(app.getApplicationContext());
	  }
  }

  public static void onCreate(Activity activity) {
	  // Same lazy start as the Application variant, so an app whose Application class has no hook
	  // is still initialized by its first activity.
	  if ( (!CallbackCore.lcInitialized.get()) && (activity != null) ) {
		  if (Global.DEBUG) {
			  Utility.zlogD(LOGTAG, "Initializing from activity onCreate");
		  }
		  CallbackCore.init(activity.getApplicationContext());
	  }
	  // Runs whether or not initialization happened in this call; this hook and every lifecycle
	  // hook below forward only while LcContext reports lifecycle tracking in effect, and
	  // otherwise the step is dropped.
	  if (LcContext.getInstance().isLifecycleInEffect())
		  LcContext.getInstance().getActivityLcCallbacks().onActivityCreate(activity);
  }
  
  public static void onPostCreate(Activity activity) {
	  if (LcContext.getInstance().isLifecycleInEffect())
		  LcContext.getInstance().getActivityLcCallbacks().onActivityPostCreate(activity);
  }
  public static void onStart(Activity activity) {
	  if (LcContext.getInstance().isLifecycleInEffect())
		  LcContext.getInstance().getActivityLcCallbacks().onActivityStart(activity);
  }
  public static void onRestart(Activity activity) {
	  if (LcContext.getInstance().isLifecycleInEffect())
		  LcContext.getInstance().getActivityLcCallbacks().onActivityRestart(activity);
  }
  public static void onResume(Activity activity) {
	  if (LcContext.getInstance().isLifecycleInEffect())
		  LcContext.getInstance().getActivityLcCallbacks().onActivityResume(activity);
  }
  public static void onPostResume(Activity activity) {
	  if (LcContext.getInstance().isLifecycleInEffect())
		  LcContext.getInstance().getActivityLcCallbacks().onActivityPostResume(activity);
  }
  public static void onPause(Activity activity) {
	  if (LcContext.getInstance().isLifecycleInEffect())
		  LcContext.getInstance().getActivityLcCallbacks().onActivityPause(activity);
  }
  public static void onStop(Activity activity) {
	  if (LcContext.getInstance().isLifecycleInEffect())
		  LcContext.getInstance().getActivityLcCallbacks().onActivityStop(activity);
  }
  public static void onDestroy(Activity activity) {
	  if (LcContext.getInstance().isLifecycleInEffect())
		  LcContext.getInstance().getActivityLcCallbacks().onActivityDestroy(activity);
  }
  
////////////////// end of normal callback methods ///////////////////////////////////////////////

  public static void newInstance(HttpRequestBase httpMethod) {
    // Hands each newly constructed Apache request to CallbackCore; the request object is not
    // changed here.
    CallbackCore.addHttpReq(httpMethod);
  }

  public static void newInstance(HttpURLConnection conn) {
    // Constructor hook; it passes false where openConnection passes true, so CallbackCore is told
    // which of the two interception points saw the connection.
    CallbackCore.addConnection(conn, false);
  }

  public static void openConnection(URLConnection conn) {
    // Only HTTP(S) connections are registered; URLConnections for other schemes, such as file or
    // jar, are not HttpURLConnection instances and are ignored.
    if (conn instanceof HttpURLConnection) {
      CallbackCore.addConnection((HttpURLConnection) conn, true);
    }
  }
////////////////////////////////////////////////////////////////////////////////////////////////
///////  Start of calls for "bytes counting" on HttpUrlConn feature
////////////////////////////////////////////////////////////////////////////////////////////////

  public static InputStream getInputStream(URLConnection conn) throws Exception {
    // Sends HTTP connections to the reporting wrapper; other connection types get the plain call
    // with no report.
    if (conn instanceof HttpURLConnection) {
      return getInputStream((HttpURLConnection) conn);
    }
    return conn.getInputStream();
  }

  public static InputStream getInputStream(HttpURLConnection conn) throws Exception {
    InputStream is = null;
    // The PRE_EXEC report goes out before the stream is opened, so CallbackCore sees the attempt
    // even if getInputStream throws.
    ConnStateParms parm = new ConnStateParms(conn, CbConstants.WrMethod.getInputStream, CbConstants.WrStates.PRE_EXEC, 0 );
    try {
      updateConnection(parm);
      
      is = conn.getInputStream();
      // Reads status, message and byte counts into parm right after the stream opens, so the
      // POST_EXEC_OK report carries the response code and reason.
      getRespCodeFromConn(conn, parm);
      parm.state = CbConstants.WrStates.POST_EXEC_OK;
      updateConnection(parm);
    }catch (Exception e){
    	// The exception text is stored as the reason and the same exception is rethrown, so
    	// callers see exactly what the unwrapped call would throw.
    	parm.reason = e.toString();
    	throw e;
    } finally { //always gets the responsecode
    	// When a status is available this replaces the stored exception text with the server's
    	// message. For example, a 404 whose input stream throws FileNotFoundException still
    	// records 404 and its reason phrase.
    	getRespCodeFromConn(conn, parm);
        parm.state = CbConstants.WrStates.POST_EXEC_ERR;
        updateConnection(parm);
    }    
    return is;
  }

  ////////////// getOutputStream //////////////////////////////////////////////////
  public static OutputStream getOutputStream(URLConnection conn) throws Exception {
    // Same dispatch as getInputStream: only HTTP connections go through the reporting wrapper.
    if (conn instanceof HttpURLConnection) {
      return getOutputStream((HttpURLConnection) conn);
    }
    return conn.getOutputStream();
  }

  public static OutputStream getOutputStream(HttpURLConnection conn) throws Exception {
    OutputStream os = null;
    // No response code is read in this wrapper, because obtaining the output stream happens before
    // the request body is sent; the reports carry only method and state.
    ConnStateParms parm = new ConnStateParms(conn, CbConstants.WrMethod.getOutputStream, CbConstants.WrStates.PRE_EXEC, 0 );
    try{
  	 updateConnection(parm);
      os = conn.getOutputStream();
	  parm.state = CbConstants.WrStates.POST_EXEC_OK; 
      updateConnection(parm);
    }catch (Exception e){
    	parm.reason = e.toString();
    	throw e;
    } finally {
	   parm.state = CbConstants.WrStates.POST_EXEC_ERR;
       updateConnection(parm);
    }
	return os;
  }

  //////////// getResponseCode //////////////////////////////////////////////////
  public static int getResponseCode(HttpURLConnection conn) throws Exception {
    // -1 is the code recorded when conn.getResponseCode throws, because the finally block copies
    // rc into parm.respCode whatever the outcome; HttpURLConnection itself also returns -1 for a
    // response that is not valid HTTP.
    int rc=-1;
    ConnStateParms parm = new ConnStateParms(conn, CbConstants.WrMethod.getResponseCode, CbConstants.WrStates.PRE_EXEC, 0 );
    try{
       updateConnection(parm);
       // The caller gets this value; the second read in getRespCodeFromConn exists to pull the
       // response message and byte counts into parm as well.
       rc = conn.getResponseCode();
       //we have the response code, even if response message has exception
       getRespCodeFromConn(conn, parm);
	   parm.state = CbConstants.WrStates.POST_EXEC_OK; 
       updateConnection(parm);   	
     }catch (Exception e){
       	parm.reason = e.toString();
    	throw e;
    } finally {
       parm.respCode = rc;
       parm.state = CbConstants.WrStates.POST_EXEC_ERR;
       updateConnection(parm);
    }
	return rc;
  } 
  
  ////////////////////////////////////////////////////////////////////////////////////////////////
  ///////  End of calls "bytes counting" on HttpUrlConn feature
  ////////////////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////////////////////   
///////  Start of calls for "bytes counting" on Apache HttpClient feature
////////////////////////////////////////////////////////////////////////////////////////////////
  
  private static boolean useHttpBytesFeature(final HttpClient client) {
    // exact class comparison, subclasses are not included
    return (client.getClass() == DefaultHttpClient.class) || (client.getClass() == AndroidHttpClient.class);
  }

  static HttpHost determineTarget(HttpUriRequest request) {
	    if (request == null) {
	      return null;
	    }
	    HttpHost target = null;

	    URI requestURI = request.getURI();
	    if (requestURI != null && requestURI.isAbsolute()) {
	      target = new HttpHost(
	              requestURI.getHost(),
	              requestURI.getPort(),
	              requestURI.getScheme());
	    }
	    return target;
  }

  ////////////// execute //////////////////////////////////////////////////
  public static HttpResponse execute(final HttpClient client, final HttpUriRequest req)  throws Exception{
    // For exact DefaultHttpClient or AndroidHttpClient instances the call is sent to the context
    // overload with a fresh BasicHttpContext, so byte counting can apply; other clients are
    // reported without it.
    if (useHttpBytesFeature(client)) {
       return execute(client, req, new BasicHttpContext());
    }	
  
    HttpResponse resp = null;
    // No context and a false byte flag here, so getRespCodeFromResp fills in only the status code
    // and reason phrase.
    UriReqStateParms parm = new UriReqStateParms(client, determineTarget(req), req, null, CbConstants.WrMethod.execute, CbConstants.WrStates.PRE_EXEC, 0, false);    
    try {
	  updateRequest(parm, null);
 
 	  resp = client.execute(req);
	  // Runs before the POST_EXEC_OK report so that report carries status and reason; a null
	  // response or a missing status line leaves the code at 0.
	  getRespCodeFromResp(resp, parm);
	  parm.state = CbConstants.WrStates.POST_EXEC_OK; 
      updateRequest(parm, null);    
    }catch (final Exception e){
  	  // Failure reports always use response code 0, discarding any code read earlier, and the
  	  // original exception is rethrown to the app.
  	  parm.respCode = 0;
      parm.reason = e.toString();
      parm.state = CbConstants.WrStates.POST_EXEC_ERR; 
      updateRequest(parm, null);    
  	  throw e;
    } 
    return resp;
  }
   
  public static HttpResponse execute(final HttpClient client, final HttpHost httpTarget, final HttpRequest httpRequest) throws Exception {
    if (useHttpBytesFeature(client)) {
      return execute(client, httpTarget, httpRequest, new BasicHttpContext());
    }	
    
    HttpResponse resp = null;
    // The caller supplies the target host here, so determineTarget is not used.
    UriReqStateParms parm = new UriReqStateParms(client, httpTarget, httpRequest, null, CbConstants.WrMethod.execute, CbConstants.WrStates.PRE_EXEC, 0, false);    
    
    try {
	  updateRequest(parm, null);

      resp = client.execute(httpTarget, httpRequest);
	  getRespCodeFromResp(resp, parm);
      parm.state = CbConstants.WrStates.POST_EXEC_OK; 
      updateRequest(parm, null);    
    }catch (final Exception e){
	  parm.respCode = 0;
	  parm.reason = e.toString();
 	  parm.state = CbConstants.WrStates.POST_EXEC_ERR;
	  updateRequest(parm, null);    
	  throw e;
    } 
    return resp;
  }

  public static  Object execute(final HttpClient client, final HttpUriRequest req, final ResponseHandler<?> responseHandler)  throws Exception {
    if (useHttpBytesFeature(client)) {
      return execute(client, req, responseHandler, new BasicHttpContext());
    }
    
    Object result = null;
    UriReqStateParms parm = new UriReqStateParms(client, determineTarget(req), req, null, CbConstants.WrMethod.execute, CbConstants.WrStates.PRE_EXEC, 0, false);
    try {
 	  // The handler goes only into the PRE_EXEC report. No response code is read in this wrapper
 	  // because the client passes the response to the handler, and handleResponse_ENTER later
 	  // finds these parms by that handler in CallbackCore.respHandlers.
 	  updateRequest(parm, responseHandler);

      result = client.execute(req, responseHandler);
      // The OK report is sent with a null handler, and with whatever response code
      // handleResponse_ENTER may have stored into this same parm object during the call.
      parm.state = CbConstants.WrStates.POST_EXEC_OK;
      updateRequest(parm, null);
    }catch (final Exception e){
     parm.respCode = 0;
  	 parm.reason = e.toString();
	 parm.state = CbConstants.WrStates.POST_EXEC_ERR;
      updateRequest(parm, null);
       throw e;
    }
    
    return result;
  }
 
  public static Object execute(final HttpClient client, final HttpHost httpTarget, final HttpRequest httpRequest, final ResponseHandler<?> responseHandler) throws Exception {
    if (useHttpBytesFeature(client)) {
      return execute(client, httpTarget, httpRequest, responseHandler, new BasicHttpContext());
    }
    
    Object result = null;
    UriReqStateParms parm = new UriReqStateParms(client, httpTarget, httpRequest, null, CbConstants.WrMethod.execute, CbConstants.WrStates.PRE_EXEC, 0, false);
    try {
	  // Same handler flow as the overload above: the handler is reported once before the call, and
	  // the code arrives through handleResponse_ENTER.
	  updateRequest(parm, responseHandler);   

  	  result = client.execute(httpTarget, httpRequest, responseHandler);
      parm.state = CbConstants.WrStates.POST_EXEC_OK;
      updateRequest(parm, null);

    }catch (final Exception e){
      parm.respCode = 0;
	  parm.reason = e.toString();
	  parm.state = CbConstants.WrStates.POST_EXEC_ERR;
      updateRequest(parm, null);
      throw e;
    }
    return result;
  }
  
  public static  HttpResponse execute(final  HttpClient client, final HttpUriRequest req, HttpContext httpContext) throws Exception {
	// The caller's context is kept when one is given; only a null context on a byte-counting
	// client is replaced with a fresh BasicHttpContext. The flag goes into the parms so
	// getRespCodeFromResp knows whether to count bytes.
	boolean useHttpBytesFeature = useHttpBytesFeature(client);
	if (httpContext == null && useHttpBytesFeature) {
      httpContext = new BasicHttpContext();
	}
	HttpResponse resp = null;
    UriReqStateParms parm = new UriReqStateParms(client, determineTarget(req), req, httpContext, CbConstants.WrMethod.execute, CbConstants.WrStates.PRE_EXEC, 0, useHttpBytesFeature);

    try {
      updateRequest(parm, null);
      // The possibly replaced context is the one passed to the client, so the client works on the
      // same context object that parm holds.
      resp = client.execute(req, httpContext);

      getRespCodeFromResp(resp, parm);
      parm.state = CbConstants.WrStates.POST_EXEC_OK; 
      updateRequest(parm, null);    
      
    }catch (final Exception e){
      parm.respCode = 0;
      parm.reason = e.toString();
      parm.state = CbConstants.WrStates.POST_EXEC_ERR;
      updateRequest(parm, null);
      throw e;
    }
    return resp;
  }

  public static HttpResponse execute(final HttpClient client, final HttpHost httpTarget, final HttpRequest httpRequest, HttpContext httpContext) throws Exception {
  	boolean useHttpBytesFeature = useHttpBytesFeature(client);
	if (httpContext == null && useHttpBytesFeature) {
  	  httpContext = new BasicHttpContext();
	}
    HttpResponse resp = null;
    // Same setup as the URI overload, with the caller's host used directly instead of
    // determineTarget.
    UriReqStateParms parm = new UriReqStateParms(client, httpTarget, httpRequest, httpContext, CbConstants.WrMethod.execute, CbConstants.WrStates.PRE_EXEC, 0, useHttpBytesFeature);
    try {
      updateRequest(parm, null);
      resp = client.execute(httpTarget, httpRequest, httpContext);

      getRespCodeFromResp(resp, parm);
      parm.state = CbConstants.WrStates.POST_EXEC_OK;
      updateRequest(parm, null);
    }catch (final Exception e){
      parm.respCode = 0;
      parm.reason = e.toString();
      parm.state = CbConstants.WrStates.POST_EXEC_ERR;
      updateRequest(parm, null);
      throw e;
    }
    return resp;
  }
  
  public static Object execute(final HttpClient client, final HttpUriRequest req, final ResponseHandler<?> responseHandler, HttpContext httpContext) throws Exception {
	boolean useHttpBytesFeature = useHttpBytesFeature(client);
	if (httpContext == null && useHttpBytesFeature) {
      httpContext = new BasicHttpContext();
	}
    Object result = null;
    UriReqStateParms parm = new UriReqStateParms(client, determineTarget(req), req, httpContext, CbConstants.WrMethod.execute, CbConstants.WrStates.PRE_EXEC, 0, useHttpBytesFeature);  
    try {
      updateRequest(parm, responseHandler);
      // As in the handler variants without a context, the response code comes from
      // handleResponse_ENTER rather than from a returned response.
      result = client.execute(req, responseHandler, httpContext);

      parm.state = CbConstants.WrStates.POST_EXEC_OK; 
      updateRequest(parm, null);
    }catch (final Exception e){
      parm.respCode = 0;
      parm.reason = e.toString();
      parm.state = CbConstants.WrStates.POST_EXEC_ERR;
      updateRequest(parm, null);    
      throw e;
    }
    return result;
  } 
  
  public static Object execute(final HttpClient client, final HttpHost httpTarget, final HttpRequest httpRequest, final ResponseHandler<?> responseHandler, HttpContext httpContext) throws Exception {
  	boolean useHttpBytesFeature = useHttpBytesFeature(client);
	if (httpContext == null && useHttpBytesFeature) {
      httpContext = new BasicHttpContext();
	}
    Object result = null;
    // Host, request, handler and possibly replaced context all go into one parms object that
    // serves both reports.
    UriReqStateParms parm = new UriReqStateParms(client, httpTarget, httpRequest, httpContext, CbConstants.WrMethod.execute, CbConstants.WrStates.PRE_EXEC, 0, useHttpBytesFeature);
    try {
      updateRequest(parm, responseHandler);
    	
  	  result = client.execute(httpTarget, httpRequest, responseHandler, httpContext);

      parm.state = CbConstants.WrStates.POST_EXEC_OK; 
      updateRequest(parm, null);    
    }catch (final Exception e){
      parm.respCode = 0;
      parm.reason = e.toString();
      parm.state = CbConstants.WrStates.POST_EXEC_ERR;
      updateRequest(parm, null);    
      	  throw e;
    } 
    return result;
  }
  
  // takes the response code of a response passed to a registered response handler
  public static void handleResponse_ENTER(final ResponseHandler<?> respHandler, final HttpResponse response) {
    // Returns quietly on a null handler or response, or while CallbackCore holds no handler map.
    if (respHandler == null || response == null || CallbackCore.respHandlers == null) {
    	return;
    }
    // Uses remove rather than get, so each registered parms object receives at most one response
    // code, and a reused handler needs a new registration from a later execute.
    UriReqStateParms wrsp = CallbackCore.respHandlers.remove(respHandler);
    if (wrsp != null) {
        getRespCodeFromResp(response, wrsp);
    }
    
  }
  
////////////////////////////////////////////////////////////////////////////////////////////////
///////  End of calls "bytes counting" on Apache HttpClient feature
////////////////////////////////////////////////////////////////////////////////////////////////

  //////////////  Helper for new HttpUrlConn feature ////////////////////////////////////////////
  // get "status line and response code" from a HttpURLConnection
  private static int getRespCodeFromConn(final HttpURLConnection conn, final ConnStateParms wrsp) {
    // -1 is stored as respCode when getResponseCode throws; the reason then comes from the
    // exception message, unless a reason is already set.
    int respCode = -1;
    try {
      respCode = conn.getResponseCode();
      // Overwrites any reason stored earlier, such as the exception text set by a wrapper's catch
      // block, whenever the server message can be read.
      wrsp.reason = conn.getResponseMessage();
      // also handle the bytes in/out count if necessary 
      wrsp.calcHttpMessageBytes();
    } catch (final Exception e) {
      // there has been a problem with getting the reason phrase
      if(wrsp.reason == null){
        wrsp.reason = e.getMessage();
      }
    }
     wrsp.respCode = respCode;
    return respCode;
  }
  
   // get "status line and response code" from a Apache httpResponse Object
  private static int getRespCodeFromResp(final HttpResponse resp, final UriReqStateParms wrsp) {
  
    // Starts at 0, not -1 as in the connection helper: a null response or null parms returns 0
    // without touching wrsp, and a null status line records 0.
    int respCode = 0;
  
    if ( (resp != null) && (wrsp != null) ) {
 	    try {
		  final StatusLine statusLine = resp.getStatusLine();
		  if (statusLine != null) {
            respCode = statusLine.getStatusCode();
            wrsp.reason = statusLine.getReasonPhrase();
		  }
		  // Byte counting runs only when the execute wrapper marked the client as an exact
		  // DefaultHttpClient or AndroidHttpClient.
		  if (wrsp.useHttpBytesFeature) {
		    // also handle the bytes in/out count if necessary
		    wrsp.calcHttpMessageBytes(resp);
		  }
	    } catch (final Exception e) {
          // there has been a problem with getting the reason phrase
          if(wrsp.reason == null){
          wrsp.reason = e.getMessage();
        }
	    }
	    // Set after the try, so a failure inside calcHttpMessageBytes still keeps the status code
	    // already read.
	    wrsp.respCode = respCode;
    }
 
    return respCode;
  }

  // invokes CallbackCore.updateConnection in safe mode
  private static void updateConnection(final ConnStateParms parm) {
	// Any Exception from the reporting side is caught and logged only in debug builds, so a
	// reporting failure does not change the outcome of the app's own network call.
	try {
	  CallbackCore.updateConnection(parm);
	}
	catch (final Exception e) {
	  if (Global.DEBUG) {
		Utility.zlogD(LOGTAG, parm.toString(), e);
      }
    }	
  }
  // invokes CallbackCore.updateRequest in safe mode
  static void updateRequest(final UriReqStateParms parm, final  ResponseHandler<?> respHandler) {
	// Same guard for Apache reports; unlike updateConnection, this helper has package visibility.
	try {
	  CallbackCore.updateRequest(parm, respHandler);
	}
	catch (final Exception e) {
	  if (Global.DEBUG) {
		Utility.zlogD(LOGTAG, parm.toString(), e);
      }
    }	
  }
		  
  
////////////////// callback calls for LcUserAction(s) //////////////////////  
  //Callback.onClick_ENTER()
  public static void onClick_ENTER(final View view) {
    // ENTER passes the action type and the view, while EXIT passes only the type, so the pairing
    // of the two rests on the type.
    CallbackCore.onUserActionEnter(CallbackCore.ListenerActionType.Clicked, view);
  }
  
  //Callback.onClick_EXIT()
  public static void onClick_EXIT() {
    CallbackCore.onUserActionExit(CallbackCore.ListenerActionType.Clicked);
  }
  
  //Callback.onItemClick_ENTER()
  public static void onItemClick_ENTER(final View view, final int pos) {
    // The position argument is not forwarded; only the clicked view is.
    CallbackCore.onUserActionEnter(CallbackCore.ListenerActionType.ItemClicked, view);
  }
  
  //Callback.onItemClick_EXIT()
  public static void onItemClick_EXIT() {
    CallbackCore.onUserActionExit(CallbackCore.ListenerActionType.ItemClicked);
  }
  
  //Callback.onPageSelected_ENTER(i)
  public static void onPageSelected_ENTER(final int pos) {
    // No view is available for page changes, so null is passed and the position is dropped.
    CallbackCore.onUserActionEnter(CallbackCore.ListenerActionType.PageSelected, null);
  }
  
  //Callback.onPageSelected_EXIT()
  public static void onPageSelected_EXIT() {
    CallbackCore.onUserActionExit(CallbackCore.ListenerActionType.PageSelected);
  }
  
  //Callback.onItemSelected_ENTER()
  public static void onItemSelected_ENTER(final View view, final int pos) {
    CallbackCore.onUserActionEnter(CallbackCore.ListenerActionType.ItemSelected, view);
  }
  
  //Callback.onItemSelected_EXIT()
  public static void onItemSelected_EXIT() {
    CallbackCore.onUserActionExit(CallbackCore.ListenerActionType.ItemSelected);
  }
  
  //Callback.onMenuItemClick_ENTER()
  public static void onMenuItemClick_ENTER(final Object menuItem) {
    // Menu items are not views, so getView builds one from the title; the result can be null.
    CallbackCore.onUserActionEnter(CallbackCore.ListenerActionType.MenuItemClick, getView(menuItem));
  }
  
  //Callback.onMenuItemClick_EXIT()
  public static void onMenuItemClick_EXIT() {
    CallbackCore.onUserActionExit(CallbackCore.ListenerActionType.MenuItemClick);
  }
  
  //Callback.onOptionsItemSelected_ENTER()
  public static void onOptionsItemSelected_ENTER(final Object menuItem) {
    CallbackCore.onUserActionEnter(CallbackCore.ListenerActionType.OptionsItemSelected, getView(menuItem));
  }
  
  //Callback.onOptionsItemSelected_EXIT()
  public static void onOptionsItemSelected_EXIT() {
    CallbackCore.onUserActionExit(CallbackCore.ListenerActionType.OptionsItemSelected);
  }
  
  //Callback.onRefresh_ENTER()
  public static void onRefresh_ENTER() {
	// Swipe-to-refresh has no view argument, so null is passed.
	CallbackCore.onUserActionEnter(CallbackCore.ListenerActionType.SwipeToRefresh, null);
  }
  
  //Callback.onRefresh_EXIT()
  public static void onRefresh_EXIT() {
    CallbackCore.onUserActionExit(CallbackCore.ListenerActionType.SwipeToRefresh);
  }

  // builds a placeholder view carrying the menu item's title as content description
  private static View getView(final Object menuItem) {
	// No View can be built without the application context, so null is returned, for example while
	// CallbackCore.appContext is still unset.
	if ( (menuItem == null) || (CallbackCore.appContext == null) ) {
	  return null;
	}

    String desc = null;
	if(menuItem instanceof MenuItem) {
	  // For android MenuItem instances the text comes from toString(); any other object goes
	  // through the reflective getTitle lookup below.
	  desc = menuItem.toString();
	} else {
      try {
        if (sh_menuItem_getTitle == null) {
	  	  // The Method is cached in a static field from the first non-MenuItem class seen and
	  	  // reused for later objects. Any failure, such as a missing getTitle, a failed invoke or
	  	  // a result that is not a CharSequence, lands in the empty catch and leaves desc null.
	  	  sh_menuItem_getTitle = menuItem.getClass().getMethod("getTitle");
	    }			
		if (sh_menuItem_getTitle != null) {
		  final CharSequence title = (CharSequence)sh_menuItem_getTitle.invoke(menuItem, (Object[]) null);
		  if (title != null){
			desc = title.toString();
		  }
		}	
      } catch(final Exception e) {
	  }
	}

	View view = null;
    if (desc != null) {
	  // The View exists only to carry the description into onUserActionEnter; it is not attached
	  // to any layout here.
	  view = new View(CallbackCore.appContext);
	  view.setContentDescription(desc);
	}
    return view;
  }

  public static void restoreCookies() {
	  // Uses the context held by AdkSettings rather than CallbackCore.appContext.
	  CookieCreator.restoreCookies(AdkSettings.getInstance().getContext());
  }


}//class
