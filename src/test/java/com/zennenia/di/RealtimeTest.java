/*
 * Checks realtime values and sub-type collections. A printer is built from a map of values, with
 * its engine id substituted from that map, and is refused when resolved the usual way or when a
 * value is absent. A scanned host gets its plugin list and map.
 */
package com.zennenia.di;

import com.zennenia.di.Fixtures.Engines;
import com.zennenia.di.Fixtures.Printer;
import com.zennenia.di.Fixtures.Realtimes;
import com.zennenia.di.core.DependencyResolver;
import com.zennenia.di.core.DependencyResolverConfig;
import com.zennenia.di.exceptions.SdfException;
import com.zennenia.di.fixtures.plugins.Plugins;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.zennenia.di.Fixtures.setup;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RealtimeTest {

    @Test
    void dynamicResolveTakesRealtimeValuesAndSubstitutesIds() {
        DependencyResolver r = setup(DependencyResolverConfig.builder().setDependencyProviders(new Engines(), new Realtimes()));
        Map<String, Object> rt = new HashMap<>();
        rt.put("title", "Q1");
        rt.put("engine", "turbo");
        // The engine value turbo is used as an id, so the printer gets the turbo engine.
        Printer byClass = r.dynamicResolve(Printer.class, rt);
        assertEquals("Q1", byClass.title);
        assertEquals("turbo", byClass.engine.name());
        rt.put("engine", "fast");
        assertEquals("fast", r.dynamicResolve("printer", Printer.class, rt).engine.name());

        // A dependency with realtime parameters can't be built by plain resolve, which has no map
        // to take them from.
        SdfException e = assertThrows(SdfException.class, () -> r.resolve(Printer.class));
        assertTrue(e.getMessage().contains("cannot be resolved through `resolve` method"), e.getMessage());
        e = assertThrows(SdfException.class, () -> r.dynamicResolve(Printer.class, Collections.singletonMap("engine", "slow")));
        assertTrue(e.getMessage().contains("Could not find not-nullable dependency [title]"), e.getMessage());
        e = assertThrows(SdfException.class, () -> r.dynamicResolve(Printer.class, Collections.singletonMap("title", "Q2")));
        // Without an engine value, the ${engine} key resolves to null and the call fails.
        assertTrue(e.getMessage().contains("@Realtime key 'engine' substituted to `null`"), e.getMessage());
    }

    @Test
    void subTypesAreCollectedIntoListsAndMaps() {
        DependencyResolver r = setup(DependencyResolverConfig.builder().setBasePackages("com.zennenia.di.fixtures.plugins"));
        Plugins.Host host = r.resolve(Plugins.Host.class);
        assertEquals(2, host.list.size());
        assertEquals(2, host.map.size());
        assertInstanceOf(Plugins.Alpha.class, host.map.get("alpha"));
        // The test expects Alpha under the key alpha and Beta under its class name.
        assertInstanceOf(Plugins.Beta.class, host.map.get(Plugins.Beta.class.getName()));
        // empty and none show the two results when nothing matches: an empty collection for one
        // field and null for the other.
        assertTrue(host.empty.isEmpty());
        assertNull(host.none);
    }
}
