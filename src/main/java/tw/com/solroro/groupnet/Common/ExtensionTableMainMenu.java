package tw.com.solroro.groupnet.Common;

import java.util.List;

/**
 * Wraps a list of extension menu entries; the list stays null until it is assigned.
 */
public class ExtensionTableMainMenu {
    public List<ExtensionTableMenu> data;
}
