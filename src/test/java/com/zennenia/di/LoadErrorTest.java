/*
 * Checks that setup fails for broken dependency graphs and provider sets. The cases are a cycle
 * among scanned classes, an absent dependency, several implementations of one type without exactly
 * one default or without ids, a plain object given as a provider, and a blank profile. Each case
 * builds its own resolver through the shared helper and checks the error message.
 */
package com.zennenia.di;

import com.zennenia.di.Fixtures.Engine;
import com.zennenia.di.annotations.DependencyProvider;
import com.zennenia.di.core.DependencyResolverConfig;
import com.zennenia.di.exceptions.CircularDependencyException;
import com.zennenia.di.exceptions.SdfException;
import com.zennenia.di.fixtures.cycle.Cycle;
import org.junit.jupiter.api.Test;

import static com.zennenia.di.Fixtures.setup;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoadErrorTest {

    /**
     * Two ids but no default, which setup refuses.
     */
    public static class TwoEngines {
        @DependencyProvider(id = "one")
        public Engine one() {
            return new Engine("one");
        }

        @DependencyProvider(id = "two")
        public Engine two() {
            return new Engine("two");
        }
    }

    /**
     * Both are marked default, which setup also refuses.
     */
    public static class TwoDefaults {
        @DependencyProvider(id = "one", isDefault = true)
        public Engine one() {
            return new Engine("one");
        }

        @DependencyProvider(id = "two", isDefault = true)
        public Engine two() {
            return new Engine("two");
        }
    }

    /**
     * One default exists, yet the absent ids alone make setup fail.
     */
    public static class NoIds {
        @DependencyProvider(isDefault = true)
        public Engine one() {
            return new Engine("one");
        }

        @DependencyProvider
        public Engine two() {
            return new Engine("two");
        }
    }

    public static class EmptyProfile {
        /**
         * A profile of one space counts as empty and is refused.
         */
        @DependencyProvider(profiles = " ")
        public Engine one() {
            return new Engine("one");
        }
    }

    private static SdfException setupFails(DependencyResolverConfig.Builder builder) {
        return assertThrows(SdfException.class, () -> setup(builder));
    }

    @Test
    void circularDependencyNamesTheCycle() {
        SdfException e = setupFails(DependencyResolverConfig.builder().setBasePackages("com.zennenia.di.fixtures.cycle"));
        assertEquals(CircularDependencyException.class, e.getClass());
        String a = Cycle.A.class.getName(), b = Cycle.B.class.getName(), c = Cycle.C.class.getName();
        // Drops the "Circular dependency found: " prefix so only the chain is compared.
        String cycle = e.getMessage().substring(e.getMessage().indexOf(": ") + 2);
        // Any rotation of A -> B -> C is accepted, because the test doesn't fix which class the
        // check starts from; each form starts and ends on the same class.
        assertTrue(cycle.equals(a + " -> " + b + " -> " + c + " -> " + a) || cycle.equals(b + " -> " + c + " -> " + a + " -> " + b)
                || cycle.equals(c + " -> " + a + " -> " + b + " -> " + c), cycle);
    }

    @Test
    void missingDependencyIsRefused() {
        SdfException e = setupFails(DependencyResolverConfig.builder().setBasePackages("com.zennenia.di.fixtures.missing"));
        // The name contains $ because Absent is a nested class, as Class.getName writes it.
        assertTrue(e.getMessage().contains("Missing dependency 'com.zennenia.di.fixtures.missing.Missing$Absent'"), e.getMessage());
    }

    @Test
    void severalImplementationsNeedOneDefaultAndIds() {
        SdfException e = setupFails(DependencyResolverConfig.builder().setDependencyProviders(new TwoEngines()));
        assertTrue(e.getMessage().contains("and none is marked as default"), e.getMessage());
        e = setupFails(DependencyResolverConfig.builder().setDependencyProviders(new TwoDefaults()));
        assertTrue(e.getMessage().contains("and are marked as default"), e.getMessage());
        e = setupFails(DependencyResolverConfig.builder().setDependencyProviders(new NoIds()));
        assertTrue(e.getMessage().contains("Multiple implementations for a same type must have `id`!"), e.getMessage());
    }

    @Test
    void invalidProvidersAreRefused() {
        // A plain Object is rejected by the builder itself, before any setup runs.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> DependencyResolverConfig.builder().setDependencyProviders(new Object()));
        assertTrue(e.getMessage().startsWith("Invalid Dependency Provider 'java.lang.Object'"), e.getMessage());
        SdfException se = setupFails(DependencyResolverConfig.builder().setDependencyProviders(new EmptyProfile()));
        assertTrue(se.getMessage().startsWith("Profile cannot be empty or null when provided!"), se.getMessage());
    }
}
