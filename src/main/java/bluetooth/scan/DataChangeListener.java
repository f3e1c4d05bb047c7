/*
 * Callback with no arguments that signals some data has changed.
 */
package bluetooth.scan;

public interface DataChangeListener {
    void onDataChanged();
}
