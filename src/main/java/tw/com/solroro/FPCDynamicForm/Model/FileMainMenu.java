package tw.com.solroro.FPCDynamicForm.Model;

/**
 * The answer of a file upload: data holds where the file now is.
 */
public class FileMainMenu {
    public String result = "";
    public FileMenu data = new FileMenu();
}
