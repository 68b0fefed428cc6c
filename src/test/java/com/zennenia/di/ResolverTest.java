/*
 * Checks resolution end to end on resolvers set up from scanned packages, provider objects and
 * ready instances. It covers profile choice by config or system property, lookup by type, tag and
 * id under the singleton and default rules, injection through constructor, init method and
 * properties, scanning inside a jar, constant sources and which one wins, and matching through
 * interfaces, superclasses and generic types.
 */
package com.zennenia.di;

import com.zennenia.di.Fixtures.Box;
import com.zennenia.di.Fixtures.Chain;
import com.zennenia.di.Fixtures.Constants;
import com.zennenia.di.Fixtures.Counter;
import com.zennenia.di.Fixtures.Engine;
import com.zennenia.di.Fixtures.Engines;
import com.zennenia.di.Fixtures.Generics;
import com.zennenia.di.Fixtures.Link;
import com.zennenia.di.Fixtures.Named;
import com.zennenia.di.Fixtures.Server;
import com.zennenia.di.Fixtures.Wrapper;
import com.zennenia.di.core.DependencyResolver;
import com.zennenia.di.core.DependencyResolverConfig;
import com.zennenia.di.core.DependencyResolverFactory;
import com.zennenia.di.core.TypeClass;
import com.zennenia.di.exceptions.SdfException;
import com.zennenia.di.fixtures.plugins.Plugins;
import com.zennenia.di.fixtures.profiled.Profiled;
import com.zennenia.di.fixtures.scan.Shop;
import com.zennenia.di.annotations.Dependency;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.ToolProvider;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.function.Function;
import java.util.jar.JarOutputStream;

import static com.zennenia.di.Fixtures.setup;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ResolverTest {

    @Test
    void setupUsesTheConfigProfileOrTheSystemPropertyAndRefusesUnconfiguredContexts() {
        // The config sets profile dev, so the dev store is chosen among the profiled
        // implementations.
        DependencyResolverConfig config = DependencyResolverConfig.builder()
                .setBasePackages("com.zennenia.di.fixtures.profiled").setProfile("dev").setLoggerF(s -> { }).build();
        assertInstanceOf(Profiled.DevStore.class, DependencyResolverFactory.setup("dev-ctx", config).resolve(Profiled.Store.class));

        // The property sdf.<context>.profile names the profile for that context and wins over dev
        // from the same config, giving the prod store.
        System.setProperty("sdf.prod-ctx.profile", "prod");
        try {
            assertInstanceOf(Profiled.ProdStore.class, DependencyResolverFactory.setup("prod-ctx", config).resolve(Profiled.Store.class));
        } finally {
            // Cleared in finally so the global property can't leak into other tests.
            System.clearProperty("sdf.prod-ctx.profile");
        }

        // getResolver alone creates a resolver without setting it up, and using it fails.
        SdfException e = assertThrows(SdfException.class, () -> DependencyResolverFactory.getResolver("never-set-up").resolve(Engine.class));
        assertEquals("DependencyResolver is not configured!", e.getMessage());
    }

    @Test
    void profileFreeDependencyIsUsedWithoutProfile() {
        DependencyResolver r = setup(DependencyResolverConfig.builder().setBasePackages("com.zennenia.di.fixtures.profiled"));
        // With no profile, the implementation that has no profiles is picked.
        assertInstanceOf(Profiled.MemoryStore.class, r.resolve(Profiled.Store.class));
    }

    @Test
    void providersResolveByClassTagAndIdWithSingletonAndDefault() {
        DependencyResolver r = setup(DependencyResolverConfig.builder().setDependencyProviders(new Engines()));
        assertEquals("slow", r.resolve(Engine.class).name());
        assertEquals("fast", r.resolve(Engine.class, "fast").name());
        assertEquals("turbo", r.resolve("turbo", Engine.class).name());
        // Engine providers are not singletons, so each resolve builds a new engine, while the
        // singleton Counter is the same object every time.
        assertNotSame(r.resolve(Engine.class), r.resolve(Engine.class));
        assertSame(r.resolve(Counter.class), r.resolve(Counter.class));
    }

    @Test
    void unknownTagAndAmbiguousTypeAreRefused() {
        DependencyResolver r = setup(DependencyResolverConfig.builder().setDependencyProviders(new Engines())
                .setBasePackages("com.zennenia.di.fixtures.plugins"));
        // With plugins scanned next to the engines, an unknown tag fails, and several Plugin
        // implementations with no way to choose one fail at resolve time.
        SdfException e = assertThrows(SdfException.class, () -> r.resolve(Engine.class, "nope"));
        assertTrue(e.getMessage().startsWith("No Instance found for '" + Engine.class.getName() + "' with tag 'nope'"), e.getMessage());
        e = assertThrows(SdfException.class, () -> r.resolve(Plugins.Plugin.class));
        assertTrue(e.getMessage().startsWith("Multiple implementations found for '" + Plugins.Plugin.class.getName() + "'"), e.getMessage());
    }

    @Test
    void scannedDependenciesAreInjectedThroughConstructorInitMethodAndBind() {
        Properties props = new Properties();
        props.setProperty("zone", "UTC");
        DependencyResolver r = setup(DependencyResolverConfig.builder().setBasePackages("com.zennenia.di.fixtures.scan").setProperties(props));
        Shop.Cart cart = r.resolve(Shop.Cart.class);
        assertEquals("UTC", cart.clock.zone);
        assertSame(r.resolve(Shop.Clock.class), cart.clock);
        // Resolved by id with Object as the type; the test expects a Stock.
        assertInstanceOf(Shop.Stock.class, r.resolve("stock", Object.class));
    }

    @Test
    void scannedClassesAreFoundInJars(@TempDir Path dir) throws Exception {
        Path src = dir.resolve("jarred/Jarred.java");
        Files.createDirectories(src.getParent());
        // Source of a one-class package, annotated with an id so it can be found by id later.
        Files.write(src, "package jarred; @com.zennenia.di.annotations.Dependency(id = \"jarred\") public class Jarred {}".getBytes());
        // Compiles against the location the annotations were loaded from, so the Dependency
        // annotation is on the class path.
        String classes = Paths.get(Dependency.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, "-d", dir.toString(), src.toString()));
        Path jar = dir.resolve("jarred.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // A directory entry for the package is written first, so looking up the package path
            // as a resource can find it in this jar.
            out.putNextEntry(new JarEntry("jarred/"));
            out.putNextEntry(new JarEntry("jarred/Jarred.class"));
            out.write(Files.readAllBytes(dir.resolve("jarred/Jarred.class")));
        }
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, previous)) {
            // The scanner tries the thread's context loader first, so setting it to the jar's
            // loader lets the jar be scanned; the previous loader is restored in finally.
            Thread.currentThread().setContextClassLoader(loader);
            DependencyResolver r = setup(DependencyResolverConfig.builder().setBasePackages("jarred"));
            // Compared with the class from the jar loader, since the same name loaded by another
            // loader would be a different class.
            assertEquals(loader.loadClass("jarred.Jarred"), r.resolve("jarred", Object.class).getClass());
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    @Test
    void constantsComeFromMethodsPropertiesAndSystemProperties() {
        Properties props = new Properties();
        props.setProperty("host", "localhost");
        // The system property sdf_consts.host competes with localhost from the Properties, and the
        // test expects the system property to win.
        System.setProperty("sdf_consts.host", "remote");
        try {
            DependencyResolver r = setup(DependencyResolverConfig.builder().setDependencyProviders(new Constants()).setProperties(props));
            Server server = r.resolve(Server.class);
            // The port constant is the String "8080" but arrives in Server as the int 8080.
            assertEquals(8080, server.port);
            assertEquals("remote", server.host);
            assertEquals("8080", r.resolve("port", String.class));
        } finally {
            System.clearProperty("sdf_consts.host");
        }
    }

    @Test
    void instancesResolveByClassAndInterface() {
        Engine engine = new Engine("own");
        DependencyResolver r = setup(DependencyResolverConfig.builder().setDependencyInstances(engine));
        assertSame(engine, r.resolve(Engine.class));
        assertSame(engine, r.resolve(Named.class));

        Engine subclassed = new Engine("sub") { };
        // An anonymous subclass is still found through the Named interface.
        assertSame(subclassed, setup(DependencyResolverConfig.builder().setDependencyInstances(subclassed)).resolve(Named.class));
        Chain<?> chain = new Chain<>();
        assertSame(chain, setup(DependencyResolverConfig.builder().setDependencyInstances(chain)).resolve(Counter.class));
        Link<Integer> link = new Link<>();
        // Link reaches Counter through Chain with self-bounded generics and is still found by
        // Counter.
        assertSame(link, setup(DependencyResolverConfig.builder().setDependencyInstances(link)).resolve(Counter.class));
    }

    @Test
    void genericsResolveByTypeClassAndIdBoundGenericProvider() throws ClassNotFoundException {
        DependencyResolver r = setup(DependencyResolverConfig.builder().setDependencyProviders(new Generics()));
        assertEquals(Arrays.asList("a", "b"), r.resolve(new TypeClass<List<String>>() { }));
        // No provider returns Wrapper<Integer> directly; the generic wrapped method supplies it
        // with the numbers box.
        assertEquals(42, r.resolve(new TypeClass<Wrapper<Integer>>() { }).box.value);
        assertEquals(42, r.resolve("wrapped", new TypeClass<Wrapper<Integer>>() { }).box.value);
        assertEquals(42, r.resolve(new TypeClass<Box<Integer>>() { }).value);
        // Echo<Integer> implements Function<T, T> with T as Integer, which matches the requested
        // Function<Integer, Integer>.
        assertEquals(7, r.resolve(new TypeClass<Function<Integer, Integer>>() { }).apply(7));
    }
}
