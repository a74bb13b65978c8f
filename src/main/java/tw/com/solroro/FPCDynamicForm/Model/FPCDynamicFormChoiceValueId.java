/*
 * One entry of a cell's choiceValueId list; choiceId starts at zero.
 */
package tw.com.solroro.FPCDynamicForm.Model;

public class FPCDynamicFormChoiceValueId {
    public int choiceId = 0;
}
