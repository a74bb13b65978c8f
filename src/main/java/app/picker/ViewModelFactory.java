/*
 * Lets a ViewModelProvider build ImagePickerViewModel with the stored Application; any other
 * requested class is rejected with IllegalArgumentException.
 */
package app.picker;

import kotlin.jvm.internal.Intrinsics;

import android.app.Application;

import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public final class ViewModelFactory implements ViewModelProvider.Factory {

    public final Application application;

    public ViewModelFactory(Application application_) {
        Intrinsics.checkNotNullParameter(application_, "application");
        this.application = application_;
    }

    @Override
    public ViewModel create(Class modelClass) {
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        // isAssignableFrom also accepts supertypes of ImagePickerViewModel, such as ViewModel
        // itself, and each call returns a new instance.
        if (modelClass.isAssignableFrom(ImagePickerViewModel.class)) {
            return new ImagePickerViewModel(this.application);
        }

        throw new IllegalArgumentException("Unknown ViewModel class");
    }

    @Override // androidx.lifecycle.ViewModelProvider.Factory
    public ViewModel create(Class modelClass, CreationExtras extras) {
        // The extras-aware overload defers to the interface default, which in the lifecycle
        // library calls the single-argument create above.
        return ViewModelProvider.Factory.super.create(modelClass, extras);
    }

}
