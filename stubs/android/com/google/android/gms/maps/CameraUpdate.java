// Stand-in for the Google Maps SDK's CameraUpdate: the point a camera move centres on (zoom,
// size and padding are not kept).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
