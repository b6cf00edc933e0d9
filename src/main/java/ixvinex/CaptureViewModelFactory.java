/*
 * Lets ViewModelProvider build CaptureViewModels around a single fixed session. The check passes
 * for CaptureViewModel and for its supertypes, such as ViewModel, and any other requested class
 * throws IllegalArgumentException.
 */
package ixvinex;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class CaptureViewModelFactory implements ViewModelProvider.Factory {
    private final CaptureSession session;

    public CaptureViewModelFactory(CaptureSession session) {
        this.session = session;
    }

    @Override
    public ViewModel create(Class modelClass) {
        if (modelClass.isAssignableFrom(CaptureViewModel.class)) {
            return new CaptureViewModel(session);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
