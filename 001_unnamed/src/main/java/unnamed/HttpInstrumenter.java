/*
 * Decides which application classes are HTTP client classes to instrument, and keeps a static
 * table that maps HTTP calls to static hooks in a callback class. The calls covered are URL and
 * URLConnection stream access, the Apache HttpClient execute overloads, Apache request
 * constructors and okhttp3 Call methods. The static block fills the table once when the class
 * loads, and isCandidateClass appends a constructor entry for each accepted subclass, so the table
 * grows as classes are examined. findMapping and findMappingFor both search it through
 * findMappingIn. isCandidateMethod rejects every method, so selection here rests on class
 * acceptance and the mapping lookups.
 */
package unnamed;

import java.util.Vector;
import java.util.logging.Logger;

/**
 * Manipulate HTTP client classes in the target application.
 */
public class HttpInstrumenter extends Instrumenter {

    /**
     * Used only for the one-time warning about unsupported client libraries in isCandidateClass.
     */
    private static final Logger LOG = Logger
			.getLogger(HttpInstrumenter.class.getName());

    // http/apache
    private static final String HTTP_CLIENT_TYPES =
            "Ljava/net/HttpURLConnection;" +
                    "Ljavax/net/ssl/HttpsURLConnection;" +
                    "Lorg/apache/http/client/methods/HttpRequestBase;" +
                    "Lorg/apache/http/client/methods/HttpGet;" +
                    "Lorg/apache/http/client/methods/HttpPost;";

    // unsupported http client types
    private static final String RETROFIT_TYPES =
            "Lretrofit/Retrofit;" +							//	top level retrofit service
                    "Lretrofit/OkHttpCall;" +
                    "Lokhttp/OkHttpClient;" +						//	http client library (only version 3.x is supported)
                    "Lokhttp2/OkHttpClient;";

    /**
     * Order matters: findMappingIn returns the hook of the first entry that matches, and
     * isCandidateClass appends its entries at the end, so static entries registered below are
     * found before them.
     */
    private static Vector<HookMapping> mappings = new Vector<HookMapping>();

    static {
        // Descriptors in this file give the return type followed by the parameter types, with no
        // parentheses. Target "Ljava/net/URLConnection;" is thus a method returning URLConnection
        // with no parameters, and the hook "VLjava/net/URLConnection;" returns void and takes one
        // URLConnection.
        ClassFilter hook = new ClassFilter("Lcom/dynatrace/android/callback/Callback;",
                "openConnection",
                "VLjava/net/URLConnection;");
        mappings.add(new HookMapping("Ljava/net/URL;"
                , "openConnection"
                , "Ljava/net/URLConnection;"
                , hook));
        hook = new ClassFilter("Lcom/dynatrace/android/callback/Callback;",
                "getInputStream",
                "Ljava/io/InputStream;Ljava/net/HttpURLConnection;");
        // The hook returns the same InputStream as the target and takes the HttpURLConnection type
        // as its only parameter. The trailing 2 is passed to the HookMapping constructor as given.
        mappings.add(new HookMapping("Ljava/net/HttpURLConnection;"
                , "getInputStream"
                , "Ljava/io/InputStream;"
                , hook
                , 2));
        hook = new ClassFilter("Lcom/dynatrace/android/callback/Callback;",
                "getOutputStream",
                "Ljava/io/OutputStream;Ljava/net/HttpURLConnection;");
        mappings.add(new HookMapping("Ljava/net/HttpURLConnection;"
                , "getOutputStream"
                , "Ljava/io/OutputStream;"
                , hook
                , 2));
        hook = new ClassFilter("Lcom/dynatrace/android/callback/Callback;",
                "getResponseCode",
                "ILjava/net/HttpURLConnection;");
        mappings.add(new HookMapping("Ljava/net/HttpURLConnection;"
                , "getResponseCode"
                , "I"
                , hook
                , 2));

        // These URLConnection entries come after the HttpURLConnection ones, so a lookup that
        // could match either through superclass checks reaches the HttpURLConnection hook first.
        hook = new ClassFilter("Lcom/dynatrace/android/callback/Callback;",
                "getInputStream",
                "Ljava/io/InputStream;Ljava/net/URLConnection;");
        mappings.add(new HookMapping("Ljava/net/URLConnection;"
                , "getInputStream"
                , "Ljava/io/InputStream;"
                , hook));
        hook = new ClassFilter("Lcom/dynatrace/android/callback/Callback;",
                "getOutputStream",
                "Ljava/io/OutputStream;Ljava/net/URLConnection;");
        mappings.add(new HookMapping("Ljava/net/URLConnection;"
                , "getOutputStream"
                , "Ljava/io/OutputStream;"
                , hook));

        // http / apache
        final String execSig1 = "Lorg/apache/http/HttpResponse;Lorg/apache/http/client/methods/HttpUriRequest;";
        // Each of the eight execute overloads gets a hook whose descriptor is the target
        // descriptor with HttpClient inserted right after the return type. For example,
        // "Lorg/apache/http/HttpResponse;Lorg/apache/http/client/methods/HttpUriRequest;" becomes
        // "...HttpResponse;Lorg/apache/http/client/HttpClient;...HttpUriRequest;".
        hook = new ClassFilter("Lcom/dynatrace/android/callback/Callback;",
                "execute",
                "Lorg/apache/http/HttpResponse;Lorg/apache/http/client/HttpClient;Lorg/apache/http/client/methods/HttpUriRequest;");
        mappings.add(new HookMapping("Lorg/apache/http/client/HttpClient;", "execute", execSig1, hook, 1));
        final String execSig2 = "Lorg/apache/http/HttpResponse;Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;";
        hook = new ClassFilter("Lcom/dynatrace/android/callback/Callback;",
                "execute",
                "Lorg/apache/http/HttpResponse;Lorg/apache/http/client/HttpClient;Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;");
        mappings.add(new HookMapping("Lorg/apache/http/client/HttpClient;", "execute", execSig2, hook, 1));
        final String execSig3 = "Ljava/lang/Object;Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/client/ResponseHandler;";
        hook = new ClassFilter("Lcom/dynatrace/android/callback/Callback;",
                "execute",
                "Ljava/lang/Object;Lorg/apache/http/client/HttpClient;Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/client/ResponseHandler;");
        mappings.add(new HookMapping("Lorg/apache/http/client/HttpClient;", "execute", execSig3, hook, 1));
        final String execSig4 = "Ljava/lang/Object;Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/client/ResponseHandler;";
        hook = new ClassFilter("Lcom/dynatrace/android/callback/Callback;",
                "execute",
                "Ljava/lang/Object;Lorg/apache/http/client/HttpClient;Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/client/ResponseHandler;");
        mappings.add(new HookMapping("Lorg/apache/http/client/HttpClient;", "execute", execSig4, hook, 1));

        // These four overloads repeat the first four with an HttpContext parameter appended, and
        // their hooks insert HttpClient in the same place.
        final String execSig5 = "Lorg/apache/http/HttpResponse;Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/protocol/HttpContext;";
        hook = new ClassFilter("Lcom/dynatrace/android/callback/Callback;",
                "execute",
                "Lorg/apache/http/HttpResponse;Lorg/apache/http/client/HttpClient;Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/protocol/HttpContext;");
        mappings.add(new HookMapping("Lorg/apache/http/client/HttpClient;", "execute", execSig5, hook, 1));
        final String execSig6 = "Lorg/apache/http/HttpResponse;Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;";
        hook = new ClassFilter("Lcom/dynatrace/android/callback/Callback;",
                "execute",
                "Lorg/apache/http/HttpResponse;Lorg/apache/http/client/HttpClient;Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;");
        mappings.add(new HookMapping("Lorg/apache/http/client/HttpClient;", "execute", execSig6, hook, 1));
        final String execSig7 = "Ljava/lang/Object;Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/protocol/HttpContext;";
        hook = new ClassFilter("Lcom/dynatrace/android/callback/Callback;",
                "execute",
                "Ljava/lang/Object;Lorg/apache/http/client/HttpClient;Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/protocol/HttpContext;");
        mappings.add(new HookMapping("Lorg/apache/http/client/HttpClient;", "execute", execSig7, hook, 1));
        final String execSig8 = "Ljava/lang/Object;Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/protocol/HttpContext;";
        hook = new ClassFilter("Lcom/dynatrace/android/callback/Callback;",
                "execute",
                "Ljava/lang/Object;Lorg/apache/http/client/HttpClient;Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/protocol/HttpContext;");
        mappings.add(new HookMapping("Lorg/apache/http/client/HttpClient;", "execute", execSig8, hook, 1));

        // special hook for http request constructors
        hook = new ClassFilter("Lcom/dynatrace/android/callback/Callback;",
                "newInstance",
                "VLorg/apache/http/client/methods/HttpRequestBase;");
        // A null target signature makes findMappingIn accept any descriptor for "<init>", so every
        // HttpGet and HttpPost constructor maps to this one newInstance hook.
        mappings.add(new HookMapping("Lorg/apache/http/client/methods/HttpGet;", "<init>", null, hook));
        mappings.add(new HookMapping("Lorg/apache/http/client/methods/HttpPost;", "<init>", null, hook));

        // okhttp 3
        final String enqueueSig = "VLokhttp3/Callback;";
        // Unlike the entries above, the okhttp3 hooks point at a different callback class. The
        // enqueue hook takes the Call followed by the Callback argument.
        hook = new ClassFilter("Lcom/dynatrace/android/callback/OkCallback;",
                "enqueue",
                "VLokhttp3/Call;Lokhttp3/Callback;");
        mappings.add(new HookMapping("Lokhttp3/Call;", "enqueue", enqueueSig, hook));

        final String execSigOk = "Lokhttp3/Response;";
        // The hook descriptor appends Call as the parameter, giving
        // "Lokhttp3/Response;Lokhttp3/Call;", while the target descriptor keeps only the Response
        // return type.
        final String execSigOkReturn = execSigOk + "Lokhttp3/Call;";
        hook = new ClassFilter("Lcom/dynatrace/android/callback/OkCallback;",
                "execute",
                execSigOkReturn);
        mappings.add(new HookMapping("Lokhttp3/Call;", "execute", execSigOk, hook));

    }

    /**
     * Per instance: once a Retrofit or okhttp type has been logged, the check in isCandidateClass
     * is skipped for the rest of this instance's life.
     */
    private boolean warned = false;

    public HttpInstrumenter(String name) {
        super(name);
    }

    /**
     * Passes no context class, so findMappingIn falls back to the matchesKnownClass and
     * matchesKnownSuperclass checks.
     */
    public static ClassFilter findMapping(String classType, String methodName, String signature) {
        return findMappingIn(classType, methodName, signature, null);
    }

    public static ClassFilter findMappingFor(ClassInfo info, MethodInfo methodInfo) {
        return findMappingIn(info.getName(), methodInfo.getName(), methodInfo.getSignature(), info);
    }

    /**
     * For each entry, in order, this first tries an exact class-name match. Otherwise it builds a
     * probe entry for the queried call, and the probe and the stored entry must both pass the same
     * class check, or both pass the same superclass check. With a context class these checks use
     * it; without one, the known-class variants are used. The `&` operator evaluates both sides.
     * After that, the method name must be equal, and the stored signature must be null or equal.
     * The method returns null when nothing matches.
     */
    private static ClassFilter findMappingIn(String classType, String methodName, String methodSignature, ClassInfo contextClass) {
        for (HookMapping hm : mappings) {
            boolean match = hm.getClassName().equals(classType);
            if (!match) {
                HookMapping toMatch = new HookMapping(classType, methodName, methodSignature, null);
                if (contextClass != null) {
                    match = toMatch.matchesClass(contextClass) & hm.matchesClass(contextClass)
                            || toMatch.matchesSuperclass(contextClass) & hm.matchesSuperclass(contextClass);
                } else {
                    match = toMatch.matchesKnownClass() & hm.matchesKnownClass()
                            || toMatch.matchesKnownSuperclass() & hm.matchesKnownSuperclass();
                }
            }
            if (match) {
                if (hm.getTargetMethod().equals(methodName)) {
                    // A null stored signature acts as a wildcard; only the constructor entries use
                    // it.
                    if (hm.getTargetSignature() == null) {
                        return hm.getHook();
                    }
                    else if (hm.getTargetSignature().equals(methodSignature)) {
                        return hm.getHook();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns false unless the class is in the registry and among the given candidates. It is true
     * only when a method from the "<init>"-filtered set has exactly the given name and descriptor.
     */
    public static boolean declaresConstructor(String classType, String methodName, String methodSignature, Vector<ClassInfo> candidates) {
        ClassInfo info = AgentRegistry.getInstance().getClasses().findClass(classType);
        if (info == null || candidates == null || !candidates.contains(info)) {
            return false;
        }
        for (MethodInfo m : info.findMethods(new MethodNameFilter("<init>"))) {
            if (m.getName().equals(methodName)) {
                if (m.getSignature().equals(methodSignature)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isCandidateClass(ClassInfo classInfo) {
        // Interfaces are rejected before any supertype check.
        if (classInfo == null || classInfo.isInterface()) {
            return false;
        }

        boolean accepted = classInfo.extendsAnyOf(targetTypes);

        String apacheRequestType = null;
        String connectionType = null;

        if (accepted) {
            // Apache request subclasses are tested before connection subclasses, and each accepted
            // class gets one constructor entry keyed by its own name. For example, a class
            // extending HttpGet gets the hook "VLorg/apache/http/client/methods/HttpRequestBase;".
            if (classInfo.extendsClass("Lorg/apache/http/client/methods/HttpRequestBase;")
                    || classInfo.extendsClass("Lorg/apache/http/client/methods/HttpGet;")
                    || classInfo.extendsClass("Lorg/apache/http/client/methods/HttpPost;")) {
                apacheRequestType = "Lorg/apache/http/client/methods/HttpRequestBase;";
            }

            else if (classInfo.extendsClass("Ljava/net/HttpURLConnection;")
                    || classInfo.extendsClass("Ljavax/net/ssl/HttpsURLConnection;")) {
                connectionType = "Ljava/net/HttpURLConnection;";
            }

            if (apacheRequestType != null) {
                ClassFilter hook = new ClassFilter("Lcom/dynatrace/android/callback/Callback;",
                        "newInstance",
                        "V" + apacheRequestType);	// types: http request imp
                // Calling this again for the same class appends another identical entry. Because
                // the entry goes at the end, the static entries keep precedence in findMappingIn.
                mappings.add(new HookMapping(classInfo.getName(), "<init>", null, hook));
            }
            else if (connectionType != null) {
                ClassFilter hook = new ClassFilter("Lcom/dynatrace/android/callback/Callback;",
                        "newInstance",
                        "V" + connectionType);	// types: http request imp
                mappings.add(new HookMapping(classInfo.getName(), "<init>", null, hook));
            }
        }

        // warn once if we find an unsupported HTTP client / retrofit class
        else if (!warned) {
            // contains on the concatenated RETROFIT_TYPES string is a substring test, so a full
            // descriptor such as "Lretrofit/OkHttpCall;" matches. This path runs only for classes
            // that were not accepted.
            warned = RETROFIT_TYPES.contains(classInfo.getName())
                    || classInfo.extendsAnyOf(RETROFIT_TYPES);

            if (warned) {
                LOG.warning(String.format("\n\nDetected %s - only okhttp3 is supported. " +
                        "See our FAQ for manual instrumentation hints.\n", classInfo.getName()));
            }
        }

        return accepted;
    }

    @Override
    protected String getTargetClassNames() {
        // A single string of descriptors placed one after another, not a list.
        return HTTP_CLIENT_TYPES;
    }

    @Override
    public boolean isCandidateMethod(MethodInfo methodInfo) {
        // No method is selected through this filter.
        return false;
    }
}
