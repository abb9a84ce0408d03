/*
 * Read access to a paletted container's entry width, palette size and entries, single-value id and
 * raw long data.
 */
package com.qualevel.api;

public interface PalettedContainerAccessor {
    int getBitsPerEntry();
    int getPaletteSize();
    int getPaletteEntry(int index);
    int getSingleValueId();
    long[] getRawData();
}
