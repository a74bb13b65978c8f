/*
 * Holds a single theme resource id in a public, mutable static field.
 */
package app.core;

public abstract class ThemeResources {
    public static int themeResource = 2131887201;
}
