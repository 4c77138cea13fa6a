// Small working replacement for the map UI component io.pellatro.mapwizecomponents.ui.PellatroFragment
// (not served here): a support Fragment holding a Mapbox MapView with the indoor-map library's
// plugin on it. Once the plugin has loaded it calls the listener's onFragmentReady; a click on a
// place shows the information button, which calls onInformationButtonClick with that place; the
// menu button calls onMenuButtonClick. The listener is the parent fragment or the activity.
package io.pellatro.mapwizecomponents.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import io.pellatro.mapwizecomponents.R;
import io.pellatro.mapwizeformapbox.api.Place;
import io.pellatro.mapwizeformapbox.map.MapOptions;
import io.pellatro.mapwizeformapbox.map.PellatroPlugin;

public class PellatroFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentReady(MapboxMap mapboxMap, PellatroPlugin pellatroPlugin);

        void onInformationButtonClick(Place place);

        void onMenuButtonClick();
    }

    private static final String ARG_MAP_OPTIONS = "mapOptions";

    private OnFragmentInteractionListener listener;
    private MapView mapView;
    private PellatroPlugin pellatroPlugin;
    private Button informationButton;
    private Place selectedPlace;

    public static PellatroFragment newInstance(MapOptions mapOptions) {
        PellatroFragment fragment = new PellatroFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_MAP_OPTIONS, mapOptions);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) getParentFragment();
        } else if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        mapView = new MapView(context);
        root.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button menuButton = new Button(context);
        menuButton.setText(R.string.pellatro_menu);
        menuButton.setOnClickListener(view -> {
            if (listener != null) {
                listener.onMenuButtonClick();
            }
        });
        root.addView(menuButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        informationButton = new Button(context);
        informationButton.setText(R.string.pellatro_information);
        informationButton.setVisibility(View.GONE);
        informationButton.setOnClickListener(view -> {
            if (listener != null) {
                listener.onInformationButtonClick(selectedPlace);
            }
        });
        root.addView(informationButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapView.onCreate(savedInstanceState);
        MapOptions mapOptions = getArguments() != null ? getArguments().getParcelable(ARG_MAP_OPTIONS) : null;
        pellatroPlugin = PellatroPlugin.create(mapView, mapOptions != null ? mapOptions : new MapOptions.Builder().build());
        pellatroPlugin.addOnClickListener(clickEvent -> {
            selectedPlace = clickEvent.getPlace();
            informationButton.setVisibility(selectedPlace != null ? View.VISIBLE : View.GONE);
        });
        pellatroPlugin.setOnDidLoadListener(plugin -> mapView.getMapAsync(mapboxMap -> {
            if (listener != null) {
                listener.onFragmentReady(mapboxMap, plugin);
            }
        }));
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        pellatroPlugin.onResume();
    }

    @Override
    public void onPause() {
        pellatroPlugin.onPause();
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        pellatroPlugin.onDestroy();
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }
}
