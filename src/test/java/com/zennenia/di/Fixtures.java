/*
 * Supplies the provider classes and plain types that the resolver tests are built on, plus a
 * helper that sets up a resolver for each call. Providers mark methods with DependencyProvider,
 * Constant or DynamicInvocation, and parameters with Bind, Realtime, Implicit or SubTypes; the
 * tests check how the resolver fills each of them.
 */
package com.zennenia.di;

import com.zennenia.di.annotations.Bind;
import com.zennenia.di.annotations.Constant;
import com.zennenia.di.annotations.DependencyProvider;
import com.zennenia.di.annotations.DynamicInvocation;
import com.zennenia.di.annotations.Implicit;
import com.zennenia.di.annotations.Label;
import com.zennenia.di.annotations.Realtime;
import com.zennenia.di.annotations.SubTypes;
import com.zennenia.di.core.DependencyResolver;
import com.zennenia.di.core.DependencyResolverConfig;
import com.zennenia.di.core.DependencyResolverFactory;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Provider objects and types shared by the tests.
 */
public final class Fixtures {

    /**
     * Sets up a resolver for a context of its own, logging nothing.
     */
    public static DependencyResolver setup(DependencyResolverConfig.Builder builder) {
        // A random UUID gives each call a context of its own; since a second setup of a context is
        // ignored, reusing a name would return a resolver built from an earlier config.
        return DependencyResolverFactory.setup(UUID.randomUUID().toString(), builder.setLoggerF(s -> { }).build());
    }

    public interface Named {
        String name();
    }

    public static class Engine implements Named {
        private final String name;

        public Engine(String name) {
            this.name = name;
        }

        @Override
        public String name() {
            return name;
        }
    }

    public static class Counter {
    }

    /**
     * Self-bounded generic type; together with Link it forms a two-level generic chain over
     * Counter, used to check that instances resolve by a superclass.
     */
    public static class Chain<T extends Chain<T>> extends Counter {
    }

    public static class Link<T extends Number> extends Chain<Link<T>> {
    }

    /**
     * Implements two generic interfaces; in Generics.echo its T is Integer, so it can meet a
     * request for Function<Integer, Integer>.
     */
    public static class Echo<T> implements Supplier<String>, Function<T, T> {
        @Override
        public String get() {
            return "echo";
        }

        @Override
        public T apply(T t) {
            return t;
        }
    }

    public static class Box<T> {
        public final T value;

        public Box(T value) {
            this.value = value;
        }
    }

    public static class Wrapper<T> {
        public final Box<T> box;

        public Wrapper(Box<T> box) {
            this.box = box;
        }
    }

    public static class Server {
        public final int port;
        public final String host;

        public Server(int port, String host) {
            this.port = port;
            this.host = host;
        }
    }

    public static class Printer {
        public final String title;
        public final Engine engine;

        public Printer(String title, Engine engine) {
            this.title = title;
            this.engine = engine;
        }
    }

    public static class Engines {
        /**
         * Three Engine providers with distinct ids: slow is the default for a request by type
         * alone, and fast is also reachable by its tag.
         */
        @DependencyProvider(id = "slow", isDefault = true)
        public Engine slow() {
            return new Engine("slow");
        }

        @DependencyProvider(id = "turbo")
        public Engine turbo() {
            return new Engine("turbo");
        }

        @DependencyProvider(id = "fast", tags = "fast")
        public Engine fast() {
            return new Engine("fast");
        }

        @DependencyProvider(singleton = true)
        public Counter counter() {
            return new Counter();
        }
    }

    public static class Generics {
        @DependencyProvider
        public List<String> letters() {
            return Arrays.asList("a", "b");
        }

        @DependencyProvider(id = "numbers")
        public Box<Integer> numbers() {
            return new Box<>(42);
        }

        @DependencyProvider
        public Echo<Integer> echo() {
            return new Echo<>();
        }

        /**
         * Generic provider whose box argument is bound by id to the numbers provider, so a
         * Wrapper<Integer> request gets a Box<Integer> inside.
         */
        @DependencyProvider(id = "wrapped")
        public <T> Wrapper<T> wrapped(@Bind(id = "numbers") Box<T> box) {
            return new Wrapper<>(box);
        }
    }

    public static class Constants {
        /**
         * Returns the port as a String although Server takes an int; the tests expect the resolver
         * to pass 8080 to the int parameter.
         */
        @Constant(id = "port")
        public String port() {
            return "8080";
        }

        @DependencyProvider
        public Server server(@Bind(id = "port") int port, @Bind(id = "host") String host) {
            return new Server(port, host);
        }
    }

    public static class Realtimes {
        @DependencyProvider(id = "printer")
        public Printer printer(@Realtime(key = "title") String title, @Realtime(key = "${engine}") Engine engine) {
            return new Printer(title, engine);
        }
    }

    public static class Calculators {
        @DependencyProvider(singleton = true)
        public Calculator calculator() {
            return new Calculator();
        }
    }

    public static class Calculator {
        @DynamicInvocation(description = "Adds two numbers.")
        public int add(@Label("a") int a, int b) {
            return a + b;
        }

        /**
         * Exposed as greet. Only who comes from the caller's map; the engines come from the
         * default and from the turbo id, and named collects Named subtypes.
         */
        @DynamicInvocation(alias = "greet")
        public String hello(@Realtime(key = "who") String who, @Implicit Engine engine,
                            @Implicit(id = "turbo") Engine turbo, @SubTypes List<Named> named) {
            return who + ' ' + engine.name() + ' ' + turbo.name() + ' ' + named.size();
        }

        @DynamicInvocation
        public int twice(int n) {
            return 2 * n;
        }

        @DynamicInvocation
        public String printerTitle(@Implicit(nullable = true) Printer printer) {
            return printer == null ? "no printer" : printer.title;
        }

        @DynamicInvocation
        public int divide(int a, int b) {
            return a / b;
        }

        /**
         * Kept out of the listed dynamic methods by disable, as prodOnly is kept out by a profile
         * the tests never set.
         */
        @DynamicInvocation(disable = true)
        public void disabled() {
        }

        @DynamicInvocation(profiles = "prod")
        public void prodOnly() {
        }
    }
}
