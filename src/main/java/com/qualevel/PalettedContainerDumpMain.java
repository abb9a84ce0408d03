/*
 * Entry point that uses reflection to print the name of each field declared directly on
 * class_2841.class_6563. Inherited fields are not listed. Any exception is printed as a stack
 * trace and is not rethrown.
 */
package com.qualevel;

import java.lang.reflect.Field;

import net.minecraft.class_2841;

/**
 * Reflection dumper for PalettedContainer internals.
 */
public class PalettedContainerDumpMain {
    public static void main(String[] args) {
        System.out.println("=== DUMPING PALETTED CONTAINER CLASSES ===");
        
        try {
            Class<?> strategyClass = class_2841.class_6563.class;
            for (Field f : strategyClass.getDeclaredFields()) {
                System.out.println("Field: " + f.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
