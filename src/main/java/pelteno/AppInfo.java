/*
 * Holds application-wide settings in public static fields and lazily builds one shared instance
 * that carries the version and build tag. The constructor takes the version from the package's
 * manifest entry. getInstance then reads the Implementation-Build attribute from the
 * /META-INF/MANIFEST.MF resource on the classpath. When that read fails with an IOException, the
 * "#build#" placeholder stays and the error is logged at level 1.
 */
package pelteno;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class AppInfo {

    public static String appName = "ingest-xl";
    public static String displayName = "XLIngest";
    public static String productCode = "X24";
    public static int port = 8084;
    public static boolean verbose = false;

    private String buildTag = "#build#";
    private String version = "#version#";

    private static AppInfo instance = null;

    private AppInfo() {
        // getImplementationVersion returns null when the package has no version in its manifest;
        // the "#version#" placeholder stays then.
        String implementationVersion = this.getClass().getPackage().getImplementationVersion();
        if (implementationVersion != null) this.version = implementationVersion;
    }
    
    /**
     * Synchronized so that concurrent first calls create and fill in only one instance. The build
     * tag is set after construction but inside the same lock, so no caller sees the instance
     * before that step.
     */
    public static synchronized AppInfo getInstance() {
        if (instance == null) {
            instance = new AppInfo();
            try (InputStream in = instance.getClass().getResourceAsStream("/META-INF/MANIFEST.MF")) {
                // get build number from manifest
                Manifest manifest = new Manifest(in);
                Attributes attrs = manifest.getMainAttributes();
                String buildId = attrs.getValue ("Implementation-Build");
                if (buildId != null) instance.buildTag = buildId;
            } catch (IOException x) {
                Log.log(1, "Impossible to read build version : " + x.getMessage());
            }
        }
        return instance;
    }

    public String getBuild() {
        return this.buildTag;
    }

    public String getVersion() {
        return this.version;
    }
}
