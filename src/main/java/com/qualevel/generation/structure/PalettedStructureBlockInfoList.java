/*
 * Holds structure block infos compactly as a read-only list: each position is packed into a long,
 * each NBT is kept per entry, and block states are deduplicated into a palette that entries
 * reference by index. get rebuilds a new info record from these arrays on every call, so repeated
 * calls return equal but distinct objects.
 */
package com.qualevel.generation.structure;

import java.util.AbstractList;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3499;

public final class PalettedStructureBlockInfoList extends AbstractList<class_3499.class_3501> {

    private final long[] packedPositions;
    private final int[] statePaletteIds;
    private final class_2680[] states;
    private final class_2487[] nbts;
    private final int size;

    public PalettedStructureBlockInfoList(class_3499.class_3501[] initial) {
        this.size = initial.length;
        this.packedPositions = new long[size];
        this.statePaletteIds = new int[size];
        this.nbts = new class_2487[size];

        TrojanFastList<class_2680> stateList = new TrojanFastList<>(16);

        for (int i = 0; i < size; i++) {
            class_3499.class_3501 info = initial[i];
            packedPositions[i] = info.comp_1341().method_10063();
            nbts[i] = info.comp_1343();

            class_2680 state = info.comp_1342();
            // The palette is searched linearly by identity (==), so the build cost grows with
            // entries times distinct states; states A, B, A give palette [A, B] and ids [0, 1, 0].
            int pId = -1;
            for (int p = 0; p < stateList.size; p++) {
                if (stateList.get(p) == state) {
                    pId = p;
                    break;
                }
            }
            if (pId == -1) {
                pId = stateList.size;
                stateList.add(state);
            }
            statePaletteIds[i] = pId;
        }

        // Copies the palette into an exact-size array so states[id] is valid for every stored id.
        this.states = new class_2680[stateList.size];
        for (int p = 0; p < stateList.size; p++) {
            states[p] = stateList.get(p);
        }
    }

    @Override
    public class_3499.class_3501 get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }
        return new class_3499.class_3501(
                class_2338.method_10092(packedPositions[index]),
                states[statePaletteIds[index]],
                nbts[index]
        );
    }

    @Override
    public int size() {
        return size;
    }
}
