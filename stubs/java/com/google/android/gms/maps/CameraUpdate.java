// Stand-in for Google Maps' CameraUpdate (see MapView): a move to a target, a zoom, or both.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;
    private final float zoomBy;

    CameraUpdate(LatLng target, Float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }

    CameraPosition applyTo(CameraPosition camera, float minZoom) {
        float newZoom = zoom != null ? zoom : camera.zoom + zoomBy;
        return new CameraPosition(target != null ? target : camera.target, Math.max(minZoom, Math.min(21f, newZoom)));
    }
}
