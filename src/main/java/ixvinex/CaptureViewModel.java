/*
 * Holds one CaptureSession in LiveData for observers. It also decides once, at construction,
 * whether capture is full screen, and treats a missing config as not full screen.
 */
package ixvinex;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class CaptureViewModel extends ViewModel {

    private final MutableLiveData<CaptureSession> sessionLiveData;
    private final boolean fullScreen;

    public CaptureViewModel(CaptureSession session) {
        this.sessionLiveData = new MutableLiveData<>();
        sessionLiveData.setValue(session);
        this.fullScreen = session.getConfig() != null && session.getConfig().isEnableFullScreenCapture();
    }

    public MutableLiveData<CaptureSession> getSessionLiveData() {
        return sessionLiveData;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }
}
