/*
 * Calls the wrap method of both chunk mixins by reflection while AtlasMod is not initialized, and
 * checks that each returns the very future the original operation gave, so the call passes
 * straight through.
 */
package com.qualevel.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.qualevel.core.AtlasMod;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2806;

import org.junit.jupiter.api.Test;

/** With ATLAS enabled but not initialized, both chunk hooks take the vanilla path. */
class ChunkHookVanillaPathTest {

    @Test
    void uninitializedModTakesTheVanillaPath() throws Exception {
        assertFalse(AtlasMod.isInitialized());
        CompletableFuture<?> vanilla = new CompletableFuture<>();
        Operation<CompletableFuture<?>> original = args -> vanilla;
        Object[] hooks = {new ChunkMapMixin() {}, new ServerChunkCacheMixin() {}};
        for (Object hook : hooks) {
            // The hooks are anonymous subclasses, so the wrap method is looked up on their
            // superclass; the first declared method whose name starts with ingenium_wrap is taken.
            Method wrap = Arrays.stream(hook.getClass().getSuperclass().getDeclaredMethods())
                    .filter(m -> m.getName().startsWith("ingenium_wrap")).findFirst().orElseThrow();
            wrap.setAccessible(true);
            assertSame(vanilla, wrap.invoke(hook, null, class_2806.field_12795, null, original));
        }
    }
}
