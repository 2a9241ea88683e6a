// Stand-in for Google Maps' UiSettings (see MapView): keeps the gesture switches.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean zoomGesturesEnabled = true;
    private boolean allGesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
        zoomGesturesEnabled = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }
}
