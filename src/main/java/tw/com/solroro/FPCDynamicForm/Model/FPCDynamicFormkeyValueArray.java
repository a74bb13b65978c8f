package tw.com.solroro.FPCDynamicForm.Model;

import java.io.Serializable;

/**
 * One text of a key-value row: its title, color and size in sp.
 */
public class FPCDynamicFormkeyValueArray implements Serializable {
    public String title = "";
    public String color = "";
    public int size = 0;
}
