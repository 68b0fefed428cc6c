/*
 * Turns a base package into the set of annotated classes under it. The package path is looked up
 * as a resource, and each location found is listed for class files, either by walking a directory
 * or by filtering a jar's entries. Each listed name is then loaded and kept if it carries the
 * annotation. Sub-packages and nested classes are included, because every class file under the
 * path is listed.
 */
package com.zennenia.di.internal;

import com.zennenia.di.exceptions.SdfException;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Finds classes of a package and its sub-packages on the class path, in directories and in jar files.
 */
final class Scanner {

    private static final String CLASS_SUFFIX = ".class";

    /**
     * Returns every class under the base package that carries the annotation. The classes are loaded
     * without being initialized.
     */
    static Set<Class<?>> scanForAnnotatedClasses(String basePackage, Class<? extends Annotation> annotation) throws SdfException {
        // The thread's context loader is tried first, so classes added through it, such as a jar
        // on a loader set for the current thread, are found.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Scanner.class.getClassLoader();
        }
        String path = basePackage.replace('.', '/');
        Set<Class<?>> res = new HashSet<>();
        try {
            // One package can sit in several class path roots, so each location is listed in turn
            // and all results are merged into one set.
            Enumeration<URL> urls = loader.getResources(path);
            while (urls.hasMoreElements()) {
                for (String className : classNames(urls.nextElement(), path)) {
                    // Passing false loads the class without running its static initializers.
                    Class<?> c = Class.forName(className, false, loader);
                    if (c.isAnnotationPresent(annotation)) {
                        res.add(c);
                    }
                }
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            throw new SdfException("Could not scan package '" + basePackage + "'! Reason: " + e.getMessage(), e);
        }
        return res;
    }

    /**
     * Names of the classes found under the URL of the package path. For example, the entry
     * "a/b/C$D.class" gives "a.b.C$D".
     */
    private static List<String> classNames(URL url, String path) throws IOException, URISyntaxException {
        List<String> names;
        if ("file".equals(url.getProtocol())) {
            Path dir = Paths.get(url.toURI());
            try (Stream<Path> files = Files.walk(dir)) {
                // Names are rebuilt as the package path plus the relative path with forward
                // slashes, on any platform; the walked directory itself gives a name ending in a
                // slash, which the suffix filter drops.
                names = files.map(f -> path + '/' + dir.relativize(f).toString().replace(f.getFileSystem().getSeparator(), "/"))
                        .filter(n -> n.endsWith(CLASS_SUFFIX))
                        .collect(Collectors.toList());
            }
        } else if ("jar".equals(url.getProtocol())) {
            URLConnection con = url.openConnection();
            // With caching off, the jar file is not taken from the shared connection cache, so
            // closing it in the try block affects no other user.
            con.setUseCaches(false);
            try (JarFile jar = ((JarURLConnection) con).getJarFile()) {
                // A jar lists all its entries, so only class entries under the package path and
                // its slash are kept.
                names = jar.stream().map(JarEntry::getName)
                        .filter(n -> n.startsWith(path + '/') && n.endsWith(CLASS_SUFFIX))
                        .collect(Collectors.toList());
            }
        } else {
            throw new IOException("Unsupported class path location: " + url);
        }
        return names.stream().map(n -> n.substring(0, n.length() - CLASS_SUFFIX.length()).replace('/', '.'))
                .collect(Collectors.toList());
    }
}
