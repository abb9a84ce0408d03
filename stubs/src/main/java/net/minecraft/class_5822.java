// Stand-in for Minecraft (the host game), not the game: only the members ATLAS calls, no game logic.
package net.minecraft;

/** A noise density function. */
public abstract class class_5822 implements class_6910 {
}
