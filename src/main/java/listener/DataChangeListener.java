/*
 * Single no-argument callback signalling that some data has changed.
 */
package listener;

public interface DataChangeListener {
    void onDataChanged();
}
