/*
 * Reports a tap on a view with its type, section and index.
 */
package tw.com.solroro.FPCDynamicForm.Interface;

import android.view.View;

public interface OnSectionListItemClickListener {
    void onClick(View view, String type, int section, int index);
}
