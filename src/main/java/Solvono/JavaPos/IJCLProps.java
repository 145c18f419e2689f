package Solvono.JavaPos;

/**
 * Each constant is the key looked up in the JCL entry, so renaming a value changes which property
 * is read.
 */
public interface IJCLProps {
    // various extra properties read from the JCL entry

    String HAS_SCALE = "HasScale";                  // does the scanner have an on-board scale
    String HAS_SCALE_DISPLAY = "HasScaleDisplay";   // does the scanner have a local scale display
    String USES_KILOS = "UsesKilograms";            // does the scale report kilograms/grams instead of pounds/ounces
}
