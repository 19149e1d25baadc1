/*
 * Selects application classes that implement listed listener interfaces or extend listed activity
 * types, and within them the listener methods to instrument, each paired with a static callback.
 * The static block first fills hooks, keyed by method name with an optional "-sherlock" or
 * "-googlePlay" suffix for alternative interface types. registerCallback then turns those hooks
 * into HookMapping entries from listener method to callback, while the two location hooks map to
 * setGpsLocation instead. The constructor removes hooks for skipped types from the shared static
 * hooks map, which affects every later check but leaves the mappings already built.
 * isCandidateClass, isCandidateMethod and findMapping read this shared state.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manipulate user-provided application classes
 * that implement listener interfaces.
 */
public class ListenerInstrumenter extends Instrumenter {

    /**
     * Logs only at fine and lower levels, for candidate and skip decisions.
     */
    private static final Logger LOG = Logger
			.getLogger(ListenerInstrumenter.class.getName());

    /** The activity types, as descriptors one after the other. */
    static final String ACTIVITY_TYPES =
            "Landroid/app/Activity;" +
                    "Landroid/accounts/AccountAuthenticatorActivity;" +
                    "Landroid/app/ActivityGroup;" +
                    "Landroid/app/AliasActivity;" +
                    "Landroid/app/ExpandableListActivity;" +
                    "Landroid/support/v4/app/FragmentActivity;" +
                    "Landroid/support/v7/app/AppCompatActivity;" +
                    "Landroid/app/ListActivity;" +
                    "Landroid/app/NativeActivity;" +
                    "Landroid/support/v7/app/ActionBarActivity;" +
                    "Landroid/app/LauncherActivity;" +
                    "Landroid/preference/PreferenceActivity;" +
                    "Landroid/app/TabActivity;" +
                    "Lcom/google/android/maps/MapActivity;";

    /**
     * Appended to a method name, this forms the key of an alternative hook, for example
     * "onItemSelected-sherlock".
     */
    private static final String SHERLOCK_SUFFIX = "-sherlock";
    private static final String GOOGLE_PLAY_SUFFIX = "-googlePlay";

    /**
     * matchesHookName tries the suffixes in insertion order, sherlock first, and uses the first
     * key that is present.
     */
    private static final ArrayList<String> SUFFIXES = new ArrayList<String>(2);

    /**
     * Static and shared by all instances; excludeSkippedClasses removes entries from it, and
     * getHooks returns the map itself.
     */
    private static HashMap<String, ClassFilter> hooks = new HashMap<String, ClassFilter>();
    /**
     * Built only in the static block, from hooks as they were before any skip list was applied.
     */
    private static Vector<HookMapping> mappings = new Vector<HookMapping>();

    static {
        SUFFIXES.add(SHERLOCK_SUFFIX);
        SUFFIXES.add(GOOGLE_PLAY_SUFFIX);

        hooks.put("onClick", new ClassFilter("Landroid/view/View$OnClickListener;",
                "onClick",
                "VLandroid/view/View;"));
        // Shared by onItemClick and onItemSelected: the listener method returns void and takes
        // AdapterView, View, int and long.
        final String listenerSignature = "VLandroid/widget/AdapterView;Landroid/view/View;IJ";
        hooks.put("onItemClick", new ClassFilter(
                "Landroid/widget/AdapterView$OnItemClickListener;",
                "onItemClick",
                listenerSignature));
        hooks.put("onItemSelected", new ClassFilter(
                "Landroid/widget/AdapterView$OnItemSelectedListener;",
                "onItemSelected",
                listenerSignature));
        hooks.put("onItemSelected-sherlock", new ClassFilter(
                "Lcom/actionbarsherlock/internal/widget/IcsAdapterView$OnItemSelectedListener;",
                "onItemSelected",
                "VLcom/actionbarsherlock/internal/widget/IcsAdapterView;Landroid/view/View;IJ"));
        hooks.put("onMenuItemClick", new ClassFilter(
                "Landroid/view/MenuItem$OnMenuItemClickListener;",
                "onMenuItemClick",
                "ZLandroid/view/MenuItem;"));
        hooks.put("onMenuItemClick-sherlock", new ClassFilter(
                "Lcom/actionbarsherlock/view/MenuItem$OnMenuItemClickListener;",
                "onMenuItemClick",
                "ZLcom/actionbarsherlock/view/MenuItem;"));
        hooks.put("onPageSelected", new ClassFilter(
                "Landroid/support/v4/view/ViewPager$OnPageChangeListener;",
                "onPageSelected",
                "VI"));
        // Both options-item hooks name Activity rather than a listener interface, and
        // matchesOptionsItem matches them against ACTIVITY_TYPES.
        hooks.put("onOptionsItemSelected", new ClassFilter("Landroid/app/Activity;",
                "onOptionsItemSelected",
                "ZLandroid/view/MenuItem;"));
        hooks.put("onOptionsItemSelected-sherlock", new ClassFilter("Landroid/app/Activity;",
                "onOptionsItemSelected",
                "ZLcom/actionbarsherlock/view/MenuItem;"));
        hooks.put("handleResponse", new ClassFilter("Lorg/apache/http/client/ResponseHandler;",
                "handleResponse",
                "Ljava/lang/Object;Lorg/apache/http/HttpResponse;"));
        final String locationListenerSignature = "VLandroid/location/Location;";
        hooks.put("onLocationChanged", new ClassFilter("Landroid/location/LocationListener;",
                "onLocationChanged",
                locationListenerSignature));
        // Reuses the platform location signature, so the two location hooks differ only in their
        // interface type.
        hooks.put("onLocationChanged-googlePlay", new ClassFilter("Lcom/google/android/gms/location/LocationListener;",
                "onLocationChanged",
                locationListenerSignature));
        hooks.put("onRefresh", new ClassFilter("Landroid/support/v4/widget/SwipeRefreshLayout$OnRefreshListener;",
                "onRefresh",
                "V"));
        hooks.put("onFailure",
                new ClassFilter("Lokhttp3/Callback;",
                        "onFailure",
                        "VLokhttp3/Call;Ljava/io/IOException;"));
        hooks.put("onResponse",
                new ClassFilter("Lokhttp3/Callback;",
                        "onResponse",
                        "VLokhttp3/Call;Lokhttp3/Response;"));

        // map a hooked listener method to its callback
        // first parameter: callback type
        // second parameter: hook key
        // third parameter: callback signature (if null: copied from original hook)
        registerCallback("Lcom/dynatrace/android/callback/Callback;", "onClick", null);
        // An explicit signature replaces the hook's own for the callback side. Here the callback
        // takes View and int instead of the full four-parameter listener signature.
        registerCallback("Lcom/dynatrace/android/callback/Callback;", "onItemClick",
                "VLandroid/view/View;I");
        registerCallback("Lcom/dynatrace/android/callback/Callback;", "onItemSelected",
                "VLandroid/view/View;I");
        registerCallback("Lcom/dynatrace/android/callback/Callback;", "onItemSelected-sherlock",
                "VLandroid/view/View;I");
        registerCallback("Lcom/dynatrace/android/callback/Callback;", "onMenuItemClick",
                "VLjava/lang/Object;");
        registerCallback("Lcom/dynatrace/android/callback/Callback;", "onMenuItemClick-sherlock",
                "VLjava/lang/Object;");
        registerCallback("Lcom/dynatrace/android/callback/Callback;", "onOptionsItemSelected",
                "VLjava/lang/Object;");
        registerCallback("Lcom/dynatrace/android/callback/Callback;", "onOptionsItemSelected-sherlock",
                "VLjava/lang/Object;");
        registerCallback("Lcom/dynatrace/android/callback/Callback;", "onPageSelected", null);
        registerCallback("Lcom/dynatrace/android/callback/Callback;", "handleResponse",
                "VLorg/apache/http/client/ResponseHandler;Lorg/apache/http/HttpResponse;");

        // The location hooks bypass registerCallback and map to setGpsLocation, which returns int
        // and takes the Location. The null checks keep a missing key from failing static
        // initialization.
        ClassFilter locHook = hooks.get("onLocationChanged");
        ClassFilter toCall = new ClassFilter("Lcom/dynatrace/android/agent/Dynatrace;",
                "setGpsLocation",
                "ILandroid/location/Location;");
        if (locHook != null) {
            mappings.add(new HookMapping(locHook.getClassName(),
                    locHook.getMethodName(),
                    locHook.getSignature(),
                    toCall));
        }
        locHook = hooks.get("onLocationChanged-googlePlay");
        if (locHook != null) {
            mappings.add(new HookMapping(locHook.getClassName(),
                    locHook.getMethodName(),
                    locHook.getSignature(),
                    toCall));
        }

        // OnRefreshListener
        registerCallback("Lcom/dynatrace/android/callback/Callback;", "onRefresh", null);

        // okhttp 3.x
        registerCallback("Lcom/dynatrace/android/callback/OkCallback;", "onFailure", null);
        registerCallback("Lcom/dynatrace/android/callback/OkCallback;", "onResponse", null);
    }

    /**
     * The skip list is applied at each construction, and the removals accumulate in the static
     * hooks map.
     */
    public ListenerInstrumenter(String name, Vector<String> skipped) {
        super(name);

        excludeSkippedClasses(skipped);

        // Lists every mapping only when fine logging is enabled.
        if (LOG.isLoggable(Level.FINE)) {
            for (HookMapping hm : mappings) {
                LOG.fine("Map " + hm.getName() + " to " + hm.getHook().getName());
            }
        }
    }

    public static HashMap<String, ClassFilter> getHooks() {
        return hooks;
    }

    /**
     * Does nothing when the key is absent. Otherwise the mapping keeps the hook's class, name and
     * signature as the target, and calls the dest class through a method of the same name.
     */
    private static void registerCallback(String dest, String method, String signature) {
        ClassFilter hook = hooks.get(method);
        if (hook != null) {
            if (signature == null) {
                signature = hook.getSignature();
            }
            ClassFilter cb = new ClassFilter(dest,
                    hook.getMethodName(), signature);
            mappings.add(new HookMapping(hook.getClassName(),
                    hook.getMethodName(),
                    hook.getSignature(),
                    cb));
        }
    }

    /**
     * Splits each skip type at its last slash into a package prefix and a simple name. For
     * example, "Landroid/view/View$OnClickListener" gives target "Landroid/view" and name
     * "View$OnClickListener", which removes the onClick hook. The loop iterates over a copy so
     * that removing from hooks does not disturb iteration.
     */
    private static final void excludeSkippedClasses(Vector<String> skipped) {
        String name = null;
        String target = null;
        Map.Entry<String, ClassFilter> entry = null;

        HashMap<String, ClassFilter> tempMap = new HashMap<String, ClassFilter>(hooks);
        for (String skipType : skipped) {
            // get last path element of skip type
            int lastSlash = skipType.lastIndexOf("/");
            // No slash (-1) or a leading slash gives an empty target, which every class name
            // starts with.
            if (lastSlash < 1) {
                // default package, leave name as is
                name = skipType;
                target = "";
            } else {
                // check for package and name
                target = skipType.substring(0, lastSlash);
                name = skipType.substring(lastSlash + 1, skipType.length());
            }

            // check names of hooks
            for (Iterator<Map.Entry<String, ClassFilter>> i = tempMap.entrySet().iterator();
                 i.hasNext(); ) {
                entry = i.next();
                ClassFilter value = entry.getValue();
                if (value.getClassName().startsWith(target)) {
                    // A hook also goes when its method name ends with the simple name. For
                    // example, "Landroid/view/onClick" removes the onClick hook, since its class
                    // starts with "Landroid/view".
                    if (value.getClassName().endsWith(name + ';')
                            || value.getMethodName().endsWith(name)) {
                        LOG.fine(String.format("Skip listener %s", value.getName()));
                        // Every matching hook goes, so a listener type behind two hooks loses both.
                        hooks.remove(entry.getKey());
                    }
                }
            }
        }
    }

    /**
     * Only the type's membership in the candidates is checked. After that, the first mapping with
     * an equal method name, and a null or equal signature, wins whatever its class.
     */
    public static ClassFilter findMapping(String type, String method, String signature, Vector<ClassInfo> candidates) {
        ClassInfo info = AgentRegistry.getInstance().getClasses().findClass(type);
        if (info == null || candidates == null || !candidates.contains(info)) {
            return null;
        }

        for (HookMapping hm : mappings) {
            if (hm.getTargetMethod().equals(method)) {
                if (hm.getTargetSignature() == null) {
                    return hm.getHook();
                } else if (hm.getTargetSignature().equals(signature)) {
                    return hm.getHook();
                }
            }
        }
        return null;
    }

    @Override
    public boolean isCandidateClass(ClassInfo classInfo) {
        if (classInfo == null) {
            return false;
        }

        boolean candidate = false;
        for (ClassFilter hook : hooks.values()) {
            candidate = classInfo.hasSupertype(hook.getClassName());
            if (candidate) {
                LOG.fine("Candidate listener class " + classInfo.getName());
                break;
            }
        }
        // Passing either gate only lets the class through to the method scan; the flag is reset so
        // that acceptance depends on the scan alone.
        if (candidate) {
            candidate = false;
        } else {
            candidate = classInfo.extendsAnyOf(
                    ACTIVITY_TYPES);
            if (!candidate) {
                return false;
            }

            LOG.fine("Candidate activity class " + classInfo.getName());
        }

        // The class is accepted only if the scan, with this instrumenter passed as the filter,
        // finds at least one method.
        Vector<MethodInfo> methods = classInfo.findMethods(this);
        candidate = (	methods != null &&
                !methods.isEmpty()	);
        if (candidate) {
            LOG.fine("Accepting class " + classInfo.getName());
        }

        return candidate;
    }

    @Override
    public boolean isCandidateMethod(MethodInfo methodInfo) {
        // Only instance methods can be listener methods here.
        if (methodInfo.isStatic()) {
            return false;
        }

        ClassInfo info = AgentRegistry.getInstance().getClasses().findClass(methodInfo.getClassName());
        // Checked first, because the options-item hooks name Activity, which a hasSupertype check
        // against listener interfaces would not cover.
        if (matchesOptionsItem(info, methodInfo)) {
            LOG.fine("Accepting (activity) listener method " + methodInfo.getName());
            return true;
        }

        // The lookup uses the plain method name; suffixed variants are reached only inside
        // matchesHookName.
        ClassFilter hook = hooks.get(methodInfo.getName());
        if (hook == null) {
            return false;
        }

        // check super types
        if (!matchesHookName(hook, methodInfo, info)) {
            return false;
        }

        boolean accepted = false;
        // Acceptance requires exact descriptor equality with the hook found under the plain name.
        if (hook.getSignature() != null) {
            if (hook.getSignature().equals(methodInfo.getSignature())) {
                accepted = true;
            }
        }

        if (accepted) {
            LOG.fine("Accepting listener method " + methodInfo.getName());
        }
        return accepted;
    }

    /**
     * Reassigns hook to the first suffixed variant present and tests that variant's class. It
     * returns false when no variant exists.
     */
    private boolean matchesHookName(ClassFilter hook, MethodInfo methodInfo, ClassInfo info) {
        if (info.hasSupertype(hook.getClassName())) {
            return true;
        }
        for (String suffix : SUFFIXES) {
            hook = hooks.get(methodInfo.getName() + suffix);
            if (hook != null) {
                break;
            }
        }
        if (hook == null) {
            return false;
        }
        if (info.hasSupertype(hook.getClassName())) {
            return true;
        }
        return false;
    }

    /**
     * True only for onOptionsItemSelected in an activity subclass whose descriptor equals the
     * plain hook's or the sherlock hook's. For example, "ZLcom/actionbarsherlock/view/MenuItem;"
     * passes through the second comparison.
     */
    private boolean matchesOptionsItem(ClassInfo info, MethodInfo methodInfo) {
        boolean match = false;

        ClassFilter hook = hooks.get(methodInfo.getName());
        // Also false once a skip list has removed the plain hook.
        if (hook == null) {
            return match;
        }

        // check for onOptionsItemSelected listener
        if (!"onOptionsItemSelected".equals(methodInfo.getName())) {
            return match;
        }

        if (info.extendsAnyOf(
                ACTIVITY_TYPES)) {
            match = hook.getMethodName().equals(methodInfo.getName()) && hook.getSignature().equals(methodInfo.getSignature());
            if (!match) {
                hook = hooks.get(methodInfo.getName() + SHERLOCK_SUFFIX);
                if (hook != null) {
                    match = hook.getMethodName().equals(methodInfo.getName()) && hook.getSignature().equals(methodInfo.getSignature());
                }
            }
        }
        return match;
    }

    @Override
    protected String getTargetClassNames() {
        // No target class list; isCandidateClass decides from hooks and ACTIVITY_TYPES instead.
        return null;
    }
}
