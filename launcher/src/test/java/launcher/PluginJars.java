package launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Plugin jars as the reactor builds them: a plugin module's classes and resources with its plugin_protocol.xml.
 * A newer build of a plugin is its module recompiled with a higher version in its Plugin class and protocol.
 */
final class PluginJars {
    private PluginJars() {
    }

    /** The entries of the module that holds this plugin class: its reactor jar, or its target/classes. */
    static Map<String, byte[]> moduleEntries(String pluginClass) throws IOException {
        URL url = PluginJars.class.getClassLoader().getResource(pluginClass.replace('.', '/') + ".class");
        String s = url.toString();
        Map<String, byte[]> entries = new LinkedHashMap<>();
        if (s.startsWith("jar:file:")) {
            try (JarFile jar = new JarFile(new File(s.substring(9, s.indexOf("!/"))))) {
                for (JarEntry e : java.util.Collections.list(jar.entries())) {
                    if (!e.isDirectory()) {
                        entries.put(e.getName(), jar.getInputStream(e).readAllBytes());
                    }
                }
            }
        } else {
            Path root = new File(url.getPath()).toPath();
            for (int i = pluginClass.split("\\.").length; i > 0; i--) {
                root = root.getParent();
            }
            try (Stream<Path> paths = Files.walk(root)) {
                for (Path p : (Iterable<Path>) paths::iterator) {
                    if (Files.isRegularFile(p)) {
                        entries.put(root.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
                    }
                }
            }
        }
        return entries;
    }

    /** The module's plugin jar as built. */
    static File jar(String pluginClass, File out) throws IOException {
        return write(moduleEntries(pluginClass), out);
    }

    /**
     * The module's plugin jar with its Plugin class recompiled from the module's source (sourceFile, relative to
     * the project root) with "VERSION = version", and that version in its plugin_protocol.xml.
     */
    static File newerJar(String pluginClass, String sourceFile, int version, File out) throws IOException {
        Map<String, byte[]> entries = moduleEntries(pluginClass);
        Path src = Files.createTempDirectory("plugin-src");
        Path source = src.resolve("Plugin.java");
        String text = new String(Files.readAllBytes(projectFile(sourceFile).toPath()), StandardCharsets.UTF_8);
        Files.write(source, text.replaceFirst("(VERSION\\s*=\\s*)\\d+", "$1" + version).getBytes(StandardCharsets.UTF_8));
        Path classes = Files.createTempDirectory("plugin-classes");
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        if (javac.run(null, null, err, "-nowarn", "-cp", cp, "-d", classes.toString(), source.toString()) != 0) {
            throw new IOException("cannot compile " + sourceFile + ": " + err);
        }
        String pkg = pluginClass.substring(0, pluginClass.lastIndexOf('.')).replace('.', '/');
        try (Stream<Path> paths = Files.walk(classes)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                if (Files.isRegularFile(p)) {
                    entries.put(classes.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
                }
            }
        }
        String protocol = new String(entries.get("plugin_protocol.xml"), StandardCharsets.UTF_8);
        entries.put("plugin_protocol.xml", protocol.replaceFirst("version=\"\\d+\"", "version=\"" + version + "\"")
                .getBytes(StandardCharsets.UTF_8));
        if (!entries.containsKey(pkg + "/Plugin.class")) {
            throw new IOException("no " + pkg + "/Plugin.class");
        }
        return write(entries, out);
    }

    /** A file of the project, from the launcher module's folder (where the tests run) or the root. */
    static File projectFile(String path) {
        File f = new File("..", path);
        return f.exists() ? f : new File(path);
    }

    private static File write(Map<String, byte[]> entries, File out) throws IOException {
        out.getParentFile().mkdirs();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(out))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(e.getKey()));
                jar.write(e.getValue());
                jar.closeEntry();
            }
        }
        return out;
    }

    static String read(InputStream in) throws IOException {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
