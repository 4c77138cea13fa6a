// Stand-in for the Mapbox Maps SDK's CameraUpdateFactory (the SDK is a native renderer that
// cannot run on a JVM). Fitting bounds uses the map view's size and Web Mercator zoom levels.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;

public final class CameraUpdateFactory {

    private static final double MAX_ZOOM = 22;

    private CameraUpdateFactory() {
    }

    /** Unset parts of the position keep the map's current values. */
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return map -> {
            CameraPosition current = map.getCameraPosition();
            return new CameraPosition(
                    position.target != null ? position.target : current.target,
                    position.zoom >= 0 ? position.zoom : current.zoom,
                    position.tilt >= 0 ? position.tilt : current.tilt,
                    position.bearing >= 0 ? position.bearing : current.bearing);
        };
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return newCameraPosition(new CameraPosition.Builder().target(latLng).build());
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(zoom).build());
    }

    public static CameraUpdate bearingTo(double bearing) {
        return newCameraPosition(new CameraPosition.Builder().bearing(bearing).build());
    }

    /** Centers the bounds and takes the highest zoom at which they fit inside the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return map -> {
            Projection projection = map.getProjection();
            double west = Projection.worldX(bounds.getLonWest(), 0);
            double east = Projection.worldX(bounds.getLonEast(), 0);
            double north = Projection.worldY(bounds.getLatNorth(), 0);
            double south = Projection.worldY(bounds.getLatSouth(), 0);
            double width = Math.max(1, projection.getWidth() - 2 * padding);
            double height = Math.max(1, projection.getHeight() - 2 * padding);
            double zoom = Math.min(Math.log(width / Math.max(east - west, 1e-9)), Math.log(height / Math.max(south - north, 1e-9))) / Math.log(2);
            zoom = Math.max(0, Math.min(MAX_ZOOM, zoom));
            LatLng center = new LatLng(Projection.latitude((north + south) / 2, 0), Projection.longitude((west + east) / 2, 0));
            return new CameraPosition(center, zoom, map.getCameraPosition().tilt, map.getCameraPosition().bearing);
        };
    }
}
