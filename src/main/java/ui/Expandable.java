package ui;

/** A list adapter whose sections can be expanded or collapsed all at once. */
public interface Expandable {
    void setExpanded(boolean expanded);
}
