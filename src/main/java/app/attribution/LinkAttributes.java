package app.attribution;

import java.util.Map;

/**
 * Key-value attributes with an attached extras map.
 */
public interface LinkAttributes {

    /** Returns the value for the key. */
    Object getAttribute(String key);

    /** Sets the value for the key. */
    void setAttribute(String key, Object value);

    /** Returns the extras map. */
    Map getExtras();

    /** Sets the extras map. */
    void setExtras(Map extras);

}
