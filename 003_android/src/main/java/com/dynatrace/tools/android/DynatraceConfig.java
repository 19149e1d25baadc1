package com.dynatrace.tools.android;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.gradle.api.Action;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Project;

/**
 * The dynatrace { } block: the apkit folder and, for the default config and per product flavor,
 * the values written to instrument.properties.
 * <pre>
 * dynatrace {
 *     apkitDir 'path/to/apkit'
 *     defaultConfig { applicationId 'id'; startupPath 'https://host/mbeacon'; agentProperties DTXLogLevel: 'debug' }
 *     productFlavors { paid { applicationId 'other' } }
 * }
 * </pre>
 */
public class DynatraceConfig {

    private final Project project;
    private File apkitDir;
    private final ProductFlavor defaultConfig = new ProductFlavor("");
    private final NamedDomainObjectContainer<ProductFlavor> productFlavors;

    public DynatraceConfig(Project project) {
        this.project = project;
        this.productFlavors = project.container(ProductFlavor.class);
    }

    public File apkitDir() {
        return apkitDir;
    }

    public void apkitDir(Object path) {
        apkitDir = project.file(path);
    }

    public void defaultConfig(Action<ProductFlavor> action) {
        action.execute(defaultConfig);
    }

    public void productFlavors(Action<NamedDomainObjectContainer<ProductFlavor>> action) {
        action.execute(productFlavors);
    }

    /** The values of the flavor; the default config for "" (no flavors) or a flavor not configured. */
    public ProductFlavor findProductFlavor(String flavorName) {
        ProductFlavor flavor = (flavorName == null || flavorName.isEmpty()) ? null : productFlavors.findByName(flavorName);
        return (flavor != null) ? flavor : defaultConfig;
    }

    /** The values of one product flavor, or of the default config. */
    public static class ProductFlavor {
        private final String name;
        private String applicationId;
        private String environmentId;
        private String cluster;
        private String startupPath;
        private final Map<String, String> agentProperties = new LinkedHashMap<String, String>();

        public ProductFlavor(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getApplicationId() {
            return applicationId;
        }

        public void applicationId(String applicationId) {
            this.applicationId = applicationId;
        }

        public String getEnvironmentId() {
            return environmentId;
        }

        public void environmentId(String environmentId) {
            this.environmentId = environmentId;
        }

        public String getCluster() {
            return cluster;
        }

        public void cluster(String cluster) {
            this.cluster = cluster;
        }

        public String getStartupPath() {
            return startupPath;
        }

        public void startupPath(String startupPath) {
            this.startupPath = startupPath;
        }

        /** Never null. */
        public Map<String, String> getAgentProperties() {
            return agentProperties;
        }

        public void agentProperties(Map<String, String> properties) {
            agentProperties.putAll(properties);
        }
    }
}
