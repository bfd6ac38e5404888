// Stand-in for the Google Maps SDK's UiSettings: the stand-in map has no controls, so the
// settings are ignored.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
