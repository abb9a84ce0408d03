package com.qualevel.mixin.client;

import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client-side mixin to show SIMD status warning on the HUD.
 *
 * Shows a persistent (non-blinking) warning in the bottom-right corner
 * when SIMD is not available, without being intrusive.
 */
@Mixin(class_329.class)
public abstract class SIMDWarningMixin {

    /**
     * Checked once at class load, because boot-layer modules cannot change while the JVM runs.
     */
    @Unique
    private static final boolean SIMD_AVAILABLE = ModuleLayer.boot().findModule("jdk.incubator.vector").isPresent();

    @Inject(method = "render", at = @At("TAIL"))
    private void atlas_renderSIMDWarning(class_332 graphics, float tickDelta, CallbackInfo ci) {
        if (SIMD_AVAILABLE) return;
        if (class_310.method_1551().field_1690.field_1842) return;
        
        int width = graphics.method_51421();
        int height = graphics.method_51443();
        
        String line1 = "ATLAS: SIMD acceleration is DISABLED!";
        String line2 = "Add '--add-modules jdk.incubator.vector' to JVM flags";
        
        // Both widths are measured so that each line can be right-aligned on its own.
        int textWidth1 = class_310.method_1551().field_1772.method_1727(line1);
        int textWidth2 = class_310.method_1551().field_1772.method_1727(line2);
        // The background is sized from the wider line so that it covers both.
        int maxTextWidth = Math.max(textWidth1, textWidth2);
        
        // Position at bottom-right
        int x = width - maxTextWidth - 10;
        // With a height of 480, the background spans 453 to 478 and the lines are drawn at 458 and
        // 468.
        int y = height - 25;
        
        // Semi-transparent background
        graphics.method_25294(x - 2, y - 2, width - 2, height - 2, 0x88000000);
        
        // Red text for first line
        graphics.method_51433(class_310.method_1551().field_1772, line1, width - textWidth1 - 5, height - 22, 0xFFFF5555, false);
        
        // Gray text for helpful tip
        graphics.method_51433(class_310.method_1551().field_1772, line2, width - textWidth2 - 5, height - 12, 0xFFAAAAAA, false);
    }
}
