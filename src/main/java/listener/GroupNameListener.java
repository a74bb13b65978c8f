/*
 * Single callback passing a loaded group name as a string.
 */
package listener;

public interface GroupNameListener {
    void onGroupNameLoaded(String name);
}
