/*
 * Exposes a class_2841's palette and packed data through PalettedContainerAccessor. Each getter
 * first checks directPaletteWrites and returns 0 or an empty array when it is off. Otherwise it
 * fetches a fresh data object from method_44345, using the two shadowed final fields. The getters
 * read the palette from that object's comp_75 list and the packed longs from comp_76.
 */
package com.qualevel.mixin;

import com.qualevel.api.PalettedContainerAccessor;

import net.minecraft.class_2359;
import net.minecraft.class_2841;
import net.minecraft.class_7522;

@org.spongepowered.asm.mixin.Mixin(class_2841.class)
public abstract class PalettedContainerMixin<T> implements PalettedContainerAccessor
{


    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final private class_2359<T> field_34559;

    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final private class_2841.class_6563 field_34561;

    @org.spongepowered.asm.mixin.Shadow public abstract class_7522.class_6562<T> method_44345(class_2359<T> strategy, class_2841.class_6563 config);

    @Override
    public int getBitsPerEntry()
    {
        // With the flag off this 0 looks the same as the 0 returned for a one-entry palette.
        if (!com.qualevel.config.AtlasConfig.get().directPaletteWrites) return 0;
        class_7522.class_6562<T> data = method_44345(this.field_34559, this.field_34561);
        int paletteSize = data.comp_75().size();
        // A palette of one entry needs no index bits, so both the empty and single-entry cases
        // return 0.
        if (paletteSize <= 1) return 0;
        // Bits needed to index every palette entry
        return Math.max(1, (int) Math.ceil(Math.log(paletteSize) / Math.log(2.0)));
    }

    @Override
    public int getPaletteSize()
    {
        if (!com.qualevel.config.AtlasConfig.get().directPaletteWrites) return 0;
        class_7522.class_6562<T> data = method_44345(this.field_34559, this.field_34561);
        return data.comp_75().size();
    }

    @Override
    public int getPaletteEntry(int index)
    {
        if (!com.qualevel.config.AtlasConfig.get().directPaletteWrites) return 0;
        class_7522.class_6562<T> data = method_44345(this.field_34559, this.field_34561);
        // Converts the palette entry to an int id through field_34559.method_10206; an index
        // outside the palette makes List.get throw.
        return this.field_34559.method_10206(data.comp_75().get(index));
    }

    @Override
    public int getSingleValueId()
    {
        if (!com.qualevel.config.AtlasConfig.get().directPaletteWrites) return 0;
        class_7522.class_6562<T> data = method_44345(this.field_34559, this.field_34561);
        if (data.comp_75().size() == 1)
        {
            return this.field_34559.method_10206(data.comp_75().get(0));
        }
        // -1 means the palette holds zero entries or more than one.
        return -1;
    }

    @Override
    public long[] getRawData()
    {
        if (!com.qualevel.config.AtlasConfig.get().directPaletteWrites) return new long[0];
        class_7522.class_6562<T> data = method_44345(this.field_34559, this.field_34561);
        // An empty Optional becomes an empty array rather than null.
        return data.comp_76().orElse(java.util.stream.LongStream.empty()).toArray();
    }
}
