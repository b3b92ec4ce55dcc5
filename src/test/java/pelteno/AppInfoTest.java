/*
 * Checks that AppInfo reads its version and build from the manifest of the jar it is loaded from.
 * The first test builds a temporary jar that holds only AppInfo's class and a manifest. It loads
 * that class in a separate class loader and reads the values by reflection. The second test
 * expects the placeholder when the class is loaded from a plain directory.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppInfoTest {
    @Test
    void reportsVersionAndBuildFromTheJarManifest(@TempDir Path dir) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "2.5.0");
        manifest.getMainAttributes().putValue("Implementation-Build", "20261217-1");
        File jar = dir.resolve("app.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("pelteno/AppInfo.class"));
            // The bytes are read from the compiled class file on disk, so this works only when
            // test classes run from a directory.
            out.write(Files.readAllBytes(Path.of(AppInfo.class.getResource("AppInfo.class").toURI())));
        }
        // With the platform loader as parent, the application class path cannot supply AppInfo
        // first, so the jar's copy is loaded and its package carries the manifest.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, ClassLoader.getPlatformClassLoader())) {
            // Reflection is needed because this AppInfo is a different class from the test's own
            // and cannot be cast to it.
            Object info = loader.loadClass("pelteno.AppInfo").getMethod("getInstance").invoke(null);
            assertEquals("2.5.0", info.getClass().getMethod("getVersion").invoke(info));
            assertEquals("20261217-1", info.getClass().getMethod("getBuild").invoke(info));
        }
    }

    @Test
    void keepsTheVersionPlaceholderWithoutAManifestVersion() {
        // Run from target/classes, the package has no version.
        assertEquals("#version#", AppInfo.getInstance().getVersion());
    }
}
