package tw.com.solroro.FPCDynamicForm.Model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One value to pick, or one row of a dynamic text cell: id and name, whether it is picked,
 * jsonString the server's own data for it and keyValueArray the four texts of its row.
 */
public class FPCDynamicSearchMainMenu implements Serializable {
    public String id = "";
    public String name = "";
    public boolean isSelected = false;
    public boolean isRemove = false;
    public String jsonString = "";
    public ArrayList<FPCDynamicFormkeyValueArray> keyValueArray = new ArrayList<>();
}
