// Stand-in for the Mapbox Maps SDK's Projection (the SDK is a native renderer that cannot run on
// a JVM): Web Mercator with 512-pixel tiles between the camera and the map view's pixels (a view
// not laid out yet counts as 512 by 512). Bearing and tilt are not drawn.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {

    /**
     * A tile spans 512 view pixels here at any screen density, whereas the SDK scales its 512-unit
     * tiles by the display's pixel ratio, so on a dense screen the SDK places the same point at a
     * different pixel for the same zoom.
     */
    private static final double TILE_SIZE = 512;

    private final MapView mapView;
    private final MapboxMap map;

    Projection(MapView mapView, MapboxMap map) {
        this.mapView = mapView;
        this.map = map;
    }

    public static double worldX(double longitude, double zoom) {
        return (longitude + 180) / 360 * TILE_SIZE * Math.pow(2, zoom);
    }

    public static double worldY(double latitude, double zoom) {
        double mercator = Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)));
        return (180 - mercator) / 360 * TILE_SIZE * Math.pow(2, zoom);
    }

    public static double longitude(double worldX, double zoom) {
        return worldX / (TILE_SIZE * Math.pow(2, zoom)) * 360 - 180;
    }

    public static double latitude(double worldY, double zoom) {
        double mercator = 180 - worldY / (TILE_SIZE * Math.pow(2, zoom)) * 360;
        return 360 / Math.PI * Math.atan(Math.exp(Math.toRadians(mercator))) - 90;
    }

    public int getWidth() {
        return mapView.getWidth() > 0 ? mapView.getWidth() : (int) TILE_SIZE;
    }

    public int getHeight() {
        return mapView.getHeight() > 0 ? mapView.getHeight() : (int) TILE_SIZE;
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        float x = (float) (worldX(latLng.getLongitude(), camera.zoom) - worldX(camera.target.getLongitude(), camera.zoom) + getWidth() / 2.0);
        float y = (float) (worldY(latLng.getLatitude(), camera.zoom) - worldY(camera.target.getLatitude(), camera.zoom) + getHeight() / 2.0);
        return new PointF(x, y);
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double x = worldX(camera.target.getLongitude(), camera.zoom) + point.x - getWidth() / 2.0;
        double y = worldY(camera.target.getLatitude(), camera.zoom) + point.y - getHeight() / 2.0;
        return new LatLng(latitude(y, camera.zoom), longitude(x, camera.zoom));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new PointF(0, 0));
        LatLng farRight = fromScreenLocation(new PointF(getWidth(), 0));
        LatLng nearLeft = fromScreenLocation(new PointF(0, getHeight()));
        LatLng nearRight = fromScreenLocation(new PointF(getWidth(), getHeight()));
        LatLngBounds bounds = new LatLngBounds.Builder().include(farLeft).include(farRight).include(nearLeft).include(nearRight).build();
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, bounds);
    }
}
