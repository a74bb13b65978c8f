/*
 * Serializable holder of a single Name string, empty by default.
 */
package tw.com.solroro.FPCDynamicForm.Model;

import java.io.Serializable;

public class FPCDynamicSpinnerSelectData implements Serializable {
    public String Name = "";
}
