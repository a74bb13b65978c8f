package tw.com.solroro.FPCDynamicForm.Model;

import java.util.ArrayList;

/**
 * The body of a form: its id and title, its cells in display order and its toolbar buttons. This
 * object, with the values the user entered, is what a send submits as formString.
 */
public class FPCDynamicFormMainMenu {
    public String formID = "";
    public String formTitle = "";
    public ArrayList<FPCDynamicFormCells> cells = new ArrayList<>();
    public ArrayList<FPCDynamicFormButtons> buttons = new ArrayList<>();
}
