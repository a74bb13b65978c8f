// Stand-in for the nguyenhoanglam ImagePicker's view model (not served from Maven Central), which
// app.picker.ViewModelFactory creates: the picker screen's state lives in ImagePickerActivity here,
// so it holds only the application.
package app.picker;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

public class ImagePickerViewModel extends AndroidViewModel {
    public ImagePickerViewModel(Application application) {
        super(application);
    }
}
