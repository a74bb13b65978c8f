/*
 * Holds two attribute id arrays and a style index as public, mutable static values.
 */
package app.core;

public abstract class StyleableResources {
    public static int[] attrIdsPrimary = {
            2130903820,
            2130903821
    };
    public static int[] attrIdsSecondary = {
            2130903811
    };
    public static int styleIndex = 0;
}
