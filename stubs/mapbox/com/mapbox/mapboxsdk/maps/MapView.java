// Stand-in for the Mapbox Maps SDK's MapView (the SDK is a native renderer that cannot run on a
// JVM): a FrameLayout holding a CompassView (id compassView). onCreate loads its style on the
// next turn of the main looper, then tells the style listeners and hands out the MapboxMap. A tap
// is a click on the map (a long press a long click) at that point of the view.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.R;
import com.mapbox.mapboxsdk.maps.widgets.CompassView;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates its MapboxMap only when the task posted by onCreate runs; getMapAsync callbacks added
 * before then run in order inside that task, and later ones are posted to the main looper.
 */
public class MapView extends FrameLayout {

    public interface OnDidFinishLoadingStyleListener {
        void onDidFinishLoadingStyle();
    }

    public interface OnWillStartLoadingMapListener {
        void onWillStartLoadingMap();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CompassView compassView;
    private final List<OnDidFinishLoadingStyleListener> styleListeners = new ArrayList<>();
    private final List<OnWillStartLoadingMapListener> loadingListeners = new ArrayList<>();
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private MapboxMap mapboxMap;
    private boolean destroyed;
    private float downX;
    private float downY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        compassView = new CompassView(context);
        compassView.setId(R.id.compassView);
        addView(compassView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void onCreate(Bundle savedInstanceState) {
        handler.post(this::loadStyle);
    }

    private void loadStyle() {
        if (destroyed) {
            return;
        }
        for (OnWillStartLoadingMapListener listener : new ArrayList<>(loadingListeners)) {
            listener.onWillStartLoadingMap();
        }
        mapboxMap = new MapboxMap(this, new Style(Style.MAPBOX_STREETS), new UiSettings(compassView));
        for (OnDidFinishLoadingStyleListener listener : new ArrayList<>(styleListeners)) {
            listener.onDidFinishLoadingStyle();
        }
        for (OnMapReadyCallback callback : pendingCallbacks) {
            callback.onMapReady(mapboxMap);
        }
        pendingCallbacks.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapboxMap == null) {
            pendingCallbacks.add(callback);
        } else {
            handler.post(() -> callback.onMapReady(mapboxMap));
        }
    }

    public void addOnDidFinishLoadingStyleListener(OnDidFinishLoadingStyleListener listener) {
        styleListeners.add(listener);
    }

    public void addOnWillStartLoadingMapListener(OnWillStartLoadingMapListener listener) {
        loadingListeners.add(listener);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * This and the other lifecycle calls through onSaveInstanceState do nothing here, while the
     * Mapbox SDK's MapView needs them to run its renderer.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Drags and pinches are ignored, so the camera moves only when code moves it, unlike the
     * Mapbox SDK's gesture handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && mapboxMap != null
                && Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            PointF point = new PointF(event.getX(), event.getY());
            if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
                mapboxMap.onLongClick(point);
            } else {
                mapboxMap.onClick(point);
            }
        }
        return true;
    }
}
