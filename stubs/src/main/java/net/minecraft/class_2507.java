// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** NbtIo: writes and reads a compound tag (type 10, empty name, end tag). */
public class class_2507 {
    public static void method_10628(class_2487 tag, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        out.writeByte(0);
    }

    public static class_2487 method_10627(DataInput in) throws IOException {
        if (in.readByte() != 10) {
            throw new IOException("Root tag must be a compound");
        }
        in.readUTF();
        if (in.readByte() != 0) {
            throw new IOException("Unexpected entry in compound");
        }
        return new class_2487();
    }
}
