// Stand-in for Google Maps' BitmapDescriptorFactory (see MapView).
package com.google.android.gms.maps.model;

/**
 * Unlike Google Maps, these factory methods work before any map or MapsInitializer has initialized
 * the library.
 */
public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0f;
    public static final float HUE_GREEN = 120f;

    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, -1f);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(0, hue);
    }
}
