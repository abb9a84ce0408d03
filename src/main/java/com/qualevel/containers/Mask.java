/*
 * Declares an empty class, Mask, with no fields or methods.
 */
package com.qualevel.containers;

public class Mask {
}
