package unnamed;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Selects the activity classes (those extending a platform activity type or named in the
 * manifest) and their lifecycle methods.
 */
public class ActivityFilter extends Instrumenter {

    /** Lifecycle methods with their signatures; Callback has a method of each name. */
    static final List<String> LIFECYCLE_METHODS = Arrays.asList(
            "onCreateVLandroid/os/Bundle;", "onPostCreateVLandroid/os/Bundle;", "onStartV", "onRestartV",
            "onResumeV", "onPostResumeV", "onPauseV", "onStopV", "onDestroyV");

    private final Vector<String> manifestActivities;

    /** @param activities the full class names of the manifest's activities */
    public ActivityFilter(String name, Vector<String> activities) {
        super(name);
        manifestActivities = (activities != null) ? activities : new Vector<String>();
    }

    @Override
    public boolean isCandidateClass(ClassInfo classInfo) {
        if (classInfo == null || classInfo.isInterface()) {
            return false;
        }
        String name = classInfo.getName();
        String className = name.substring(1, name.length() - 1).replace('/', '.');
        return classInfo.extendsAnyOf(targetTypes) || manifestActivities.contains(className);
    }

    @Override
    public boolean isCandidateMethod(MethodInfo methodInfo) {
        return !methodInfo.isStatic() && LIFECYCLE_METHODS.contains(methodInfo.getName() + methodInfo.getSignature());
    }

    @Override
    protected String getTargetClassNames() {
        return ListenerInstrumenter.ACTIVITY_TYPES;
    }
}
