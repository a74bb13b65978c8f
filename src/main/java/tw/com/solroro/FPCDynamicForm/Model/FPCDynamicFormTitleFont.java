package tw.com.solroro.FPCDynamicForm.Model;

/**
 * How a cell's title is drawn: size in sp (0 for the default), color as "#RRGGBB" or "#AARRGGBB"
 * ("" for the default) and alignment "left", "center" or "right".
 */
public class FPCDynamicFormTitleFont {
    public int size = 0;
    public String color = "";
    public String alignment = "";
}
