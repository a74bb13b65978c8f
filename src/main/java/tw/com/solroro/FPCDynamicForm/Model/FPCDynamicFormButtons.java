package tw.com.solroro.FPCDynamicForm.Model;

import java.util.ArrayList;

/**
 * A toolbar button: type "send", "getForm", "subForm", "form", "link", or on a selection list
 * "searchPost" and "searchGet"; url is where it goes and actions lists a subForm's choices.
 */
public class FPCDynamicFormButtons {
    public String name = "";
    public String type = "";
    public String url = "";
    public ArrayList<FPCDynamicFormActions> actions = new ArrayList<>();
}
