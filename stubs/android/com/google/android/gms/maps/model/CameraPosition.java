// Stand-in for the Google Maps SDK's CameraPosition: the point the camera is centred on.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
