/*
 * A cell's inputConfig; its placeholder text starts as an empty string.
 */
package tw.com.solroro.FPCDynamicForm.Model;

public class FPCDynamicFormInputConfig {
    public String placeholder = "";
}
