package tw.com.solroro.FPCDynamicForm.CheckBoxGroup;

import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.Map;

/**
 * Treats a set of check boxes as one group. Each box stands for the value the map gives it, and
 * every change of a box reports the values of the boxes now checked: those checked when the group
 * was made first, then the others in the order they were checked.
 */
public class CheckBoxGroup<T extends CompoundButton> {

    public interface CheckedChangeListener {
        void onCheckedChange(ArrayList checkedValues);
    }

    public ArrayList<String> checkedValues = new ArrayList<>();

    public CheckBoxGroup(Map<T, String> boxes, final CheckedChangeListener listener) {
        for (Map.Entry<T, String> box : boxes.entrySet()) {
            final String value = box.getValue();
            if (box.getKey().isChecked()) {
                checkedValues.add(value);
            }
            box.getKey().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (isChecked) {
                        checkedValues.add(value);
                    } else {
                        checkedValues.remove(value);
                    }
                    listener.onCheckedChange(new ArrayList<>(checkedValues));
                }
            });
        }
    }
}
