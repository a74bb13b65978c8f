package tw.com.solroro.FPCDynamicForm.Model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A list of values to pick from, as a search answers it, or the values picked for a cell.
 */
public class FPCDynamicSearchJSON implements Serializable {
    public ArrayList<FPCDynamicSearchMainMenu> data = new ArrayList<>();
}
