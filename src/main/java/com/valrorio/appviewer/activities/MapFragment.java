/*
 * Loads one map at a time with a MapInfoRequest and draws it with the levels control, the user's
 * location and any route. onCreate works out the starting map from the arguments, and
 * onViewCreated resets the per-view state and loads it. showMap draws each loaded map; on the
 * first one it records the user's location and, with a destination, starts a Directions
 * calculation. The directions callbacks keep the first route, place the destination marker and
 * drive the directions control, whose step changes load each step's map through the same loadMap
 * path. Each load or calculation cancels the previous one, and onDestroyView cancels both.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.events.ToggleEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.LevelsControl;
import com.valrorio.meridian.maps.MapCallout;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.Transaction;
import com.valrorio.meridian.maps.directions.Directions;
import com.valrorio.meridian.maps.directions.DirectionsControl;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.DirectionsSource;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.RouteStep;
import com.valrorio.meridian.requests.MapInfoRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.quotient.R;

/**
 * Shows a map with its levels. With a destination it shows the destination's callout and
 * calculates the route from the user's location at once; the directions control then pages through
 * the route's steps, showing each step's map.
 */
public class MapFragment extends BaseFragment implements LevelsControl.LevelsControlListener,
        MapCallout.MapCalloutListener, DirectionsControl.DirectionsControlListener, Directions.DirectionsRequestListener {

    /**
     * The first map to load, taken from MAP_KEY or derived in onCreate.
     */
    EditorKey mapKey;
    /**
     * Null means the route starts at the user's location.
     */
    DirectionsSource source;
    DirectionsDestination destination;

    MapView mapView;
    LevelsControl levelsControl;
    MapCallout callout;
    DirectionsControl directionsControl;

    MapInfoRequest mapRequest;
    Directions directions;

    /**
     * The user's location and the map it is on, taken from the first map shown.
     */
    MeridianLocation userLocation;
    /**
     * The map that userLocation came from, passed to the route's auto-advance.
     */
    MapInfo locationMap;

    Route route;
    /**
     * Built from the route's last step; destinationMapKey records which map it belongs to, so
     * showRoute adds it only there.
     */
    Marker destinationMarker;
    EditorKey destinationMapKey;

    public static MapFragment newInstance(EditorKey map) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        // With MAP_KEY present, onCreate uses it directly and skips the source and app lookups.
        args.putSerializable("MAP_KEY", map);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null source starts the route at the user's location, on the source's map or else on the
     * app's first map.
     */
    public static MapFragment newInstanceWithRoute(EditorKey app, DirectionsSource source, DirectionsDestination destination) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        // No MAP_KEY is stored here, so onCreate derives the starting map from the source or the
        // app.
        args.putSerializable("APP_KEY", app);
        args.putSerializable("SOURCE", source);
        args.putSerializable("DESTINATION", destination);
        fragment.setArguments(args);
        return fragment;
    }

    public static MapFragment newInstanceWithDestination(EditorKey map, DirectionsDestination destination) {
        MapFragment fragment = newInstance(map);
        // Adds the destination to the bundle newInstance built; a destination hides the toolbar
        // and starts a route calculation on the first map shown.
        fragment.getArguments().putSerializable("DESTINATION", destination);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        source = (DirectionsSource) getArguments().getSerializable("SOURCE");
        destination = (DirectionsDestination) getArguments().getSerializable("DESTINATION");
        mapKey = (EditorKey) getArguments().getSerializable("MAP_KEY");
        // Lookup order: the explicit map, then the source's map, then the first map of the loaded
        // app paired with the app key; that last branch needs MeridianApplication.getApp() loaded
        // with at least one map.
        if (mapKey == null) {
            if (source != null) {
                mapKey = source.getMapPoint().getMapKey();
            } else {
                EditorKey appKey = (EditorKey) getArguments().getSerializable("APP_KEY");
                mapKey = EditorKey.forMap(MeridianApplication.getApp().getMaps().get(0).getMapId(), appKey);
            }
        }
    }

    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        // With a destination the map fills the screen with no toolbar.
        return ChangeToolbarEvent.of(destination != null ? ChangeToolbarEvent.ToolbarStyle.NO_TOOLBAR : ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapView = (MapView) view.findViewById(R.id.fm_map);
        levelsControl = (LevelsControl) view.findViewById(R.id.fm_levels);
        levelsControl.setListener(this);
        callout = (MapCallout) view.findViewById(R.id.fm_callout);
        callout.setListener(this);
        directionsControl = (DirectionsControl) view.findViewById(R.id.fm_directions);
        directionsControl.setListener(this);

        // A new view starts over from the first map.
        userLocation = null;
        route = null;
        destinationMarker = null;
        // loadMap posts its own enabled ToggleEvent and a disabled one on either outcome.
        loadMap(mapKey);
    }

    @Override
    public void onDestroyView() {
        // Cancelling pending callbacks keeps them from touching views that are being torn down.
        if (mapRequest != null) {
            mapRequest.cancel();
        }
        if (directions != null) {
            directions.cancel();
        }
        super.onDestroyView();
    }

    private void loadMap(EditorKey key) {
        if (mapRequest != null) {
            mapRequest.cancel();
        }
        ToggleEvent.ofEnabled().post();
        mapRequest = new MapInfoRequest.Builder()
                .setAppId(key.getParent().getId())
                .setMapId(key.getId())
                .setListener(new MeridianRequest.Listener<MapInfo>() {
                    @Override
                    public void onResponse(MapInfo response) {
                        // Cleared on completion, so onDestroyView and later loads don't cancel a
                        // finished request.
                        mapRequest = null;
                        ToggleEvent.ofDisabled().post();
                        showMap(response);
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable t) {
                        mapRequest = null;
                        logger.error("Error loading the map", t);
                        ToggleEvent.ofDisabled().post();
                    }
                })
                .build();
        mapRequest.sendRequest();
    }

    /**
     * Shows the map with its own markers and its part of the route. The first map shown gives the
     * user's location, and with a destination the route is calculated from there.
     */
    private void showMap(MapInfo mapInfo) {
        // The previous map's markers are removed before the switch; showRoute adds the destination
        // marker back when it belongs on this map.
        mapView.commitTransaction(new Transaction.Builder()
                .setType(Transaction.Type.REMOVE)
                .addMarkers(mapView.getMarkers())
                .build());
        mapView.setMap(mapInfo);
        // Only grouped maps set a group on the levels control, but the selected level always
        // follows this map.
        if (mapInfo.groupKey != null) {
            levelsControl.setMapGroupKey(mapInfo.groupKey);
        }
        levelsControl.setSelectedLevel(mapInfo.key);

        // Only the first map shown in this view sets userLocation, so later level or step changes
        // keep that location and don't recalculate.
        if (userLocation == null) {
            // The location is the map view's simulated one.
            userLocation = mapView.getSimulatedLocation();
            locationMap = mapInfo;
            mapView.setUserLocation(userLocation);
            if (destination != null) {
                callout.setVisibility(View.VISIBLE);
                calculateDirections();
            }
        }
        showRoute();
    }

    private void showRoute() {
        MapInfo mapInfo = mapView.getMap();
        // With no route, an empty array clears any route line; otherwise only this map's part of
        // the route is drawn.
        mapView.setRoutePoints(route != null ? route.getPointsFor(mapInfo.key) : new float[0]);
        // The key check keeps the marker off other levels; destinationMapKey is set together with
        // destinationMarker, so it is non-null here.
        if (destinationMarker != null && destinationMapKey.equals(mapInfo.key)) {
            mapView.commitTransaction(new Transaction.Builder().addMarker(destinationMarker).build());
        }
    }

    private void calculateDirections() {
        DirectionsSource from = source;
        // Without an explicit source the route starts from the userLocation recorded by the first
        // showMap.
        if (from == null) {
            from = DirectionsSource.forMapPoint(new DirectionsSource.MapPoint(userLocation.getMapKey(), userLocation.getPoint()));
        }
        if (directions != null) {
            directions.cancel();
        }
        // A Directions keeps its request after it completes, so each calculation gets a new one.
        directions = new Directions.Builder()
                .setAppKey(mapKey.getParent())
                .setSource(from)
                .setDestination(destination)
                .setListener(this)
                .build();
        // Results arrive through this fragment's DirectionsRequestListener methods below.
        directions.calculate();
    }

    // =========================== directions ===========================

    @Override
    public void onDirectionsRequestStart() {
        ToggleEvent.ofEnabled().post();
    }

    @Override
    public void onDirectionsRequestComplete(DirectionsResponse response) {
        ToggleEvent.ofDisabled().post();
        // An empty result leaves the previous route, marker and controls as they were.
        if (response.getRoutes().isEmpty()) {
            return;
        }
        // Only the first route offered is used.
        route = response.getRoutes().get(0);

        Placemark placemark = route.getNearestPlacemarkToDestination();
        String name = placemark != null ? placemark.getName() : null;
        // The title is null when no placemark is near the destination.
        callout.setTitle(name);

        // The destination marker sits at the end of the last step.
        if (destinationMarker != null) {
            // Removing the old marker first keeps a recalculation from leaving two markers on the
            // map.
            mapView.commitTransaction(new Transaction.Builder()
                    .setType(Transaction.Type.REMOVE)
                    .addMarker(destinationMarker)
                    .build());
        }
        RouteStep lastStep = route.getSteps().get(route.getSteps().size() - 1);
        float[] points = lastStep.getPathPoints();
        // Path points are read as flat x,y pairs, so the last two values are the final point: for
        // [10, 20, 30, 40] the marker goes at 30, 40.
        destinationMarker = new Marker(points[points.length - 2], points[points.length - 1], name);
        destinationMapKey = lastStep.getMapKey();

        directionsControl.setVisibility(View.VISIBLE);
        directionsControl.setRoute(route);
        showRoute();

        // The route's auto-advance follows the user's location to its step.
        Route.AutoAdvanceInfo info = route.getAutoAdvanceInfo(userLocation, locationMap);
        // Moves the drawn location to the point the auto-advance gives; the stored userLocation
        // stays unchanged.
        mapView.setUserLocation(new MeridianLocation(userLocation.getMapKey(), info.getPoint()));
        // Starts the control at the step the user is on rather than at the first step.
        directionsControl.setStepIndex(info.getAutoAdvanceIndex());
    }

    @Override
    public void onDirectionsRequestCanceled() {
        ToggleEvent.ofDisabled().post();
    }

    @Override
    public void onDirectionsRequestError(Throwable e) {
        logger.error("Error calculating directions", e);
        ToggleEvent.ofDisabled().post();
    }

    @Override
    public void onDirectionsStepChanged(int stepIndex) {
        RouteStep step = route.getSteps().get(stepIndex);
        // Only a step on another map triggers a load, and its showMap then draws that map's part
        // of the route.
        if (!step.getMapKey().equals(mapView.getMap().key)) {
            loadMap(step.getMapKey());
        }
    }

    // =========================== callout ===========================

    @Override
    public void onCalloutClicked() {
        // Before a route exists there is no placemark to link to, so a tap does nothing.
        Placemark placemark = route != null ? route.getNearestPlacemarkToDestination() : null;
        if (placemark != null) {
            // Posts a placemark link built from the placemark's name and id.
            LinkEvent.of(Link.createPlacemark(placemark.getName(), placemark.getKey().getId())).post();
        }
    }

    @Override
    public void onDirectionsButtonClick() {
        // Recalculates from the same source, cancelling any calculation still in progress.
        calculateDirections();
    }

    // =========================== levels ===========================

    @Override
    public void onLevelsLoaded() {
        // Once the levels arrive, the current map is selected again so the control matches it.
        levelsControl.setSelectedLevel(mapView.getMap().key);
    }

    @Override
    public void onLevelSelected(MapInfo mapInfo) {
        // Collapses the list before switching; showMap keeps the recorded location and redraws the
        // route for this level.
        levelsControl.setExpanded(false);
        showMap(mapInfo);
    }
}
