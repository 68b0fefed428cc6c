/*
 * Checks dynamic method invocation on a resolver built from the engine and calculator providers
 * plus one alias entry. It covers calls that take positional arguments, a realtime map and
 * implicit dependencies, the listing of exposed methods, and the errors for a wrong argument
 * count, an unknown name, a failing method and a resolver set up without dynamic methods.
 */
package com.zennenia.di;

import com.zennenia.di.Fixtures.Calculator;
import com.zennenia.di.Fixtures.Calculators;
import com.zennenia.di.Fixtures.Engines;
import com.zennenia.di.core.DependencyResolver;
import com.zennenia.di.core.DependencyResolverConfig;
import com.zennenia.di.exceptions.SdfException;
import com.zennenia.di.model.DynamicMethod;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import static com.zennenia.di.Fixtures.setup;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DynamicMethodTest {

    /**
     * Config key that the test expects to rename Calculator.twice to "double": afterwards the
     * method answers to "double" and not to "twice".
     */
    private static final String TWICE_ALIAS = "sjf." + Calculator.class.getCanonicalName() + ".twice.alias";

    private final DependencyResolver resolver = setup(DependencyResolverConfig.builder()
            .setDependencyProviders(new Engines(), new Calculators())
            .withDynamicMethods(Collections.singletonMap(TWICE_ALIAS, "double")));

    @Test
    void invokeTakesPositionalArgumentsRealtimeParamsAndImplicitDependencies() {
        assertEquals(5, resolver.invoke("add", Integer.class, 2, 3));
        assertEquals("Ada slow turbo 2", resolver.invoke("greet", String.class, Collections.singletonMap("who", "Ada")));
        assertEquals(8, resolver.invoke("double", int.class, 4));
        // No Printer provider is registered here, so the nullable implicit parameter gets null and
        // the method returns its fallback text.
        assertEquals("no printer", resolver.invoke("printerTitle", String.class));
    }

    @Test
    void resolvedDynamicMethodsListsEnabledMethodsWithLabelsAndDescriptions() {
        Map<String, DynamicMethod> methods = resolver.resolvedDynamicMethods();
        // disabled and prodOnly are absent: one has disable set, and the other needs the prod
        // profile, which this resolver is not given.
        assertEquals(new HashSet<>(Arrays.asList("add", "greet", "double", "divide", "printerTitle")), methods.keySet());
        assertEquals("Adds two numbers.", methods.get("add").description());
        // @Label names the first parameter, while the unlabelled second is named by its position,
        // giving arg#1.
        assertEquals("[int a, int arg#1]", methods.get("add").arguments().toString());
        // Only the realtime parameter of greet is listed; its three implicit parameters are filled
        // by the resolver and don't appear.
        assertEquals("[java.lang.String arg#0]", methods.get("greet").arguments().toString());
    }

    @Test
    void wrongCallsAreRefused() {
        // Unannotated parameters count as realtime arguments, so add needs two values and one is
        // refused.
        SdfException e = assertThrows(SdfException.class, () -> resolver.invoke("add", 1));
        assertEquals("Method 'add' of class " + Calculator.class.getName() + " expects 2 realtime arguments but provided 1", e.getMessage());
        e = assertThrows(SdfException.class, () -> resolver.invoke("twice", 1));
        assertEquals("Dynamic method 'twice' not found!", e.getMessage());
        e = assertThrows(SdfException.class, () -> resolver.invoke("divide", 1, 0));
        assertEquals("Failed to invoke dynamic method 'divide'! Error: / by zero", e.getMessage());
        // The exception thrown inside divide is kept as the cause of the wrapping error.
        assertInstanceOf(ArithmeticException.class, e.getCause());
        DependencyResolver plain = setup(DependencyResolverConfig.builder().setDependencyProviders(new Calculators()));
        e = assertThrows(SdfException.class, () -> plain.invoke("add", 1, 2));
        assertEquals("Dynamic Method Invocation is not configured!", e.getMessage());
    }
}
