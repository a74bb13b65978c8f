package tw.com.solroro.FPCDynamicForm.Model;

import java.util.ArrayList;

/**
 * One cell of a form. type names the kind of cell (label, textField, textArea, radio, checkbox,
 * date, time, dateTime, keyValue, attachment, picture, dynamicTextField, dynamicTextArea,
 * singleSelection, multipleSelection, upload). The value fields carry what the user entered:
 * textValue (text, or epoch milliseconds for dates and times), choiceValue (option indexes),
 * dynamicField (rows added or values picked) and fileList (attached files).
 */
public class FPCDynamicFormCells {
    public String type = "";
    public String title = "";
    public FPCDynamicFormTitleFont titleFont = new FPCDynamicFormTitleFont();
    public boolean isReadOnly = false;
    public String actionTip = "";
    public FPCDynamicFormInputConfig inputConfig = new FPCDynamicFormInputConfig();
    public ArrayList<FPCDynamicFormActions> actions = new ArrayList<>();
    public ArrayList<FPCDynamicFormOptions> options = new ArrayList<>();
    public ArrayList<FPCDynamicFormkeyValueArray> keyValueArray = new ArrayList<>();
    public String textValue = "";
    public ArrayList<Integer> choiceValue = new ArrayList<>();
    public ArrayList<FPCDynamicFormChoiceValueId> choiceValueId = new ArrayList<>();
    public int count = 0;
    public ArrayList<FPCDynamicSearchMainMenu> dynamicField = new ArrayList<>();
    public ArrayList<FPCDynamicFormDynamicfileList> fileList = new ArrayList<>();
    public boolean isSelect = false;
}
