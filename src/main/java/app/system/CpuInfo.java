/*
 * Returns the processor count the JVM reports, which may differ between calls.
 */
package app.system;

public abstract class CpuInfo {

    public static int availableProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }

}
