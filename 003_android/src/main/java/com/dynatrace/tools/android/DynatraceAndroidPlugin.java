/*
 * Adds, for every Android application variant output, a task that instruments the packaged APK
 * once packaging finishes. apply registers the config extension and then a shared prepareApkit
 * task that each variant's preBuild depends on. For each output, the packaging task and the
 * Android Gradle Plugin version are read through reflection, and an autoInstrument task is created
 * whose inputs are resolved lazily from the config and the packaging task. Packaging is finalized
 * by that task, and on the oldest supported version the zip-align step is pointed at the
 * instrumented file.
 */
package com.dynatrace.tools.android;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApkVariantOutput;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.BaseVariantOutput;
import com.android.build.gradle.tasks.PackageApplication;

import java.io.File;
import java.lang.reflect.Method;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.internal.reflect.Instantiator;
import org.jetbrains.annotations.NotNull;

public class DynatraceAndroidPlugin implements Plugin<Project> {

    private final Instantiator instantiator;

    @Inject
    public DynatraceAndroidPlugin(final Instantiator instantiator) {
        this.instantiator = instantiator;
    }

    @Override
    public void apply(@NotNull Project project) {
        // The config is built with the project as its constructor argument and registered before
        // any task is made, so the variant callbacks below can find it by type.
        DynatraceConfig config = instantiator.newInstance(DynatraceConfig.class, project);
        project.getExtensions().add("dynatrace", config);
        createAutoInstrumentTasks(project);
    }

    private void createAutoInstrumentTasks(final Project project) {
        // There is one such task per project. It only logs the apkit directory at info level, and
        // the value is read when the task runs, so settings made in the build script are seen.
        DefaultTask prepareApkit = project.getTasks().create("prepareApkit", DefaultTask.class);
        prepareApkit.doLast(task ->
            task.getLogger().info("prepare {}", project.getExtensions().getByType(DynatraceConfig.class).apkitDir()));

        // getByType throws if no AppExtension is registered, so the Android application plugin
        // must be applied before this one.
        AppExtension appExtension = project.getExtensions().getByType(AppExtension.class);

        // all runs the action for the variants already present and for each variant added later.
        appExtension.getApplicationVariants().all(new Action<ApplicationVariant>() {
            @Override
            public void execute(@NotNull final ApplicationVariant applicationVariant) {

                applicationVariant.getPreBuild().dependsOn(prepareApkit);

                final Iterable<BaseVariantOutput> variantOutputs;
                try {
                    //noinspection JavaReflectionMemberAccess
                    Method methodOutputs = ApplicationVariant.class.getMethod("getOutputs");
                    methodOutputs.setAccessible(true);
                    variantOutputs = (Iterable<BaseVariantOutput>) methodOutputs.invoke(applicationVariant);
                } catch (Exception e) {
                    throw new GradleException("Failed to read: variant outputs", e);
                }

                for (BaseVariantOutput baseVariantOutput : variantOutputs) {
                    // Capitalizes the first letter of the output's name, e.g. freeDebug gives
                    // autoInstrumentFreeDebug; with APK splits each output's name holds its split,
                    // e.g. freeHdpiDebug. An empty name throws StringIndexOutOfBoundsException.
                    final String capitalizedOutputName = baseVariantOutput.getName().substring(0, 1).toUpperCase()
                        + baseVariantOutput.getName().substring(1);

                    final ApkVariantOutput apkVariantOutput = (ApkVariantOutput) baseVariantOutput;
                    // The version is probed for each output, because the zip-align check reads
                    // this output's task.
                    final AndroidPluginVersion androidPluginVersion = determineAndroidPluginVersion(apkVariantOutput);

                    final PackageApplication taskPackage;
                    // Any reflection failure stops configuration with a GradleException instead of
                    // leaving the task unset.
                    try {
                        Method methodPackage = ApkVariantOutput.class.getDeclaredMethod("getPackageApplication");
                        taskPackage = (PackageApplication) methodPackage.invoke(apkVariantOutput);
                    } catch (Exception e) {
                        throw new GradleException("Failed to get PackageApplication task", e);
                    }

                    // This is the same instance that apply registered.
                    final DynatraceConfig config = project.getExtensions().getByType(DynatraceConfig.class);

                    // The name depends on the variant output; create fails if a task with this
                    // name already exists.
                    final AutoInstrumentTask instrumentTask = project.getTasks().create("autoInstrument" + capitalizedOutputName,
                        AutoInstrumentTask.class, new Action<AutoInstrumentTask>() {
                        @Override
                        public void execute(@NotNull final AutoInstrumentTask autoInstrumentTask) {

                            autoInstrumentTask.setSigningConfig(taskPackage.getSigningConfig());

                            autoInstrumentTask.setAndroidPluginVersion(androidPluginVersion);
                            autoInstrumentTask.setPackageTask(taskPackage);
                            // The value is resolved when the property is read. The instrumented
                            // file goes in the task's temporary directory under the APK's own
                            // name, e.g. app-free-debug.apk there. From 3.0 on the name comes from
                            // the variant output; on earlier versions it comes from the packaging
                            // task.
                            autoInstrumentTask.conventionMapping("outputFile", () ->
                                new File(autoInstrumentTask.getTemporaryDir(),
                                    (androidPluginVersion.isNewerOrEqualTo(AndroidPluginVersion.VERSION_3_0)
                                        ? apkVariantOutput.getOutputFile()
                                        : taskPackage.getOutputFile()).getName()));
                            autoInstrumentTask.conventionMapping("apkFile", () ->
                                androidPluginVersion.isNewerOrEqualTo(AndroidPluginVersion.VERSION_3_0)
                                    ? apkVariantOutput.getOutputFile()
                                    : taskPackage.getOutputFile());

                            autoInstrumentTask.conventionMapping("apkitDir", config::apkitDir);
                            // The flavor lookup runs now, while the task is configured; only the
                            // getter call is deferred until the property is read.
                            autoInstrumentTask.conventionMapping("applicationId",
                                config.findProductFlavor(applicationVariant.getFlavorName())::getApplicationId);
                            autoInstrumentTask.conventionMapping("environmentId",
                                config.findProductFlavor(applicationVariant.getFlavorName())::getEnvironmentId);
                            autoInstrumentTask.conventionMapping("cluster",
                                config.findProductFlavor(applicationVariant.getFlavorName())::getCluster);
                            autoInstrumentTask.conventionMapping("startupPath",
                                config.findProductFlavor(applicationVariant.getFlavorName())::getStartupPath);
                            autoInstrumentTask.conventionMapping("agentProperties",
                                config.findProductFlavor(applicationVariant.getFlavorName())::getAgentProperties);
                        }
                    });

                    // Only on the oldest version is zip alignment rewired: its input becomes the
                    // instrumented file, so the aligned APK is the instrumented one. getOutputFile
                    // resolves through the mapping set above.
                    if (androidPluginVersion == AndroidPluginVersion.VERSION_1_5) {
                        try {
                            Method methodZipAlign = ApkVariantOutput.class.getDeclaredMethod("getZipAlign");
                            methodZipAlign.setAccessible(true);
                            Object zipAlign = methodZipAlign.invoke(apkVariantOutput);
                            Method methodInputFile = zipAlign.getClass().getDeclaredMethod("setInputFile", File.class);
                            methodInputFile.setAccessible(true);
                            methodInputFile.invoke(zipAlign, instrumentTask.getOutputFile());
                        } catch (Exception e) {
                            throw new GradleException("Cannot set input file for task ZipAlign", e);
                        }
                    }

                    // Whenever packaging runs, instrumentation runs after it, without being
                    // requested on the command line.
                    taskPackage.finalizedBy(instrumentTask);
                }
            }
        });
    }

    // Detects the Android Gradle Plugin version from the classes and tasks that are available
    private AndroidPluginVersion determineAndroidPluginVersion(final ApkVariantOutput apkVariantOutput) {
        // The checks run in a fixed order. With no BaseTask class the result is 3.1, and with no
        // ZipAlign class it is 3.0. A non-null zip-align task gives 1.5. Otherwise the
        // NativeLibrariesPackagingMode class gives 2.2 when present and 2.3 when absent. Example:
        // with BaseTask and ZipAlign present, getZipAlign returning null and the packaging-mode
        // class present, the result is VERSION_2_2.
        try {
            Class.forName("com.android.build.gradle.internal.tasks.BaseTask");
        } catch (ClassNotFoundException e) {
            return AndroidPluginVersion.VERSION_3_1;
        }

        try {
            Class.forName("com.android.build.gradle.tasks.ZipAlign");
        } catch (ClassNotFoundException e) {
            return AndroidPluginVersion.VERSION_3_0;
        }

        try {
            Method methodZipAlign = ApkVariantOutput.class.getDeclaredMethod("getZipAlign");
            methodZipAlign.setAccessible(true);
            Object zipAlign = methodZipAlign.invoke(apkVariantOutput);
            if (zipAlign != null) {
                return AndroidPluginVersion.VERSION_1_5;
            }
        } catch (Exception e) {
            throw new GradleException("Cannot access task ZipAlign", e);
        }

        try {
            Class.forName("com.android.builder.packaging.NativeLibrariesPackagingMode");
            return AndroidPluginVersion.VERSION_2_2;
        } catch (ClassNotFoundException e) {
            // noop
        }

        return AndroidPluginVersion.VERSION_2_3;
    }
}
