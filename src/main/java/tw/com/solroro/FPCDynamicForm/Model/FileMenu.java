/*
 * The data of FileMainMenu: where the uploaded file is and its originalname.
 */
package tw.com.solroro.FPCDynamicForm.Model;

public class FileMenu {
    public String fileurl = "";
    public String originalname = "";
}
