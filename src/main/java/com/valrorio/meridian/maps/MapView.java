package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valrorio.meridian.R;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.location.MeridianLocation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the SDK's map renderer, which is not part of this build. It shows the map's name
 * and image, a label for each marker, the route's path on this map and the user's location, all
 * placed by map coordinates with the image fitted into the view. Marker transactions are applied at
 * once, without animation.
 */
public class MapView extends FrameLayout {
    private final ImageView imageView;
    private final View routeView;
    private final TextView nameView;
    private final ImageView locationView;
    /**
     * Marker keeps Object identity for equals, so REMOVE takes away only the very instances that
     * UPDATE added.
     */
    private final Map<Marker, TextView> markerViews = new LinkedHashMap<>();
    private final Paint routePaint = new Paint();

    private MapInfo mapInfo;
    private MeridianLocation location;
    /**
     * Empty until set, so no route is drawn.
     */
    private float[] routePoints = new float[0];

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor, Dev is set up from this context rather than from the system
        // metrics.
        if (isInEditMode()) Dev.init(context);

        // Children draw in the order added: image, route, name, location, then each marker label
        // on top.
        imageView = new ImageView(context);
        imageView.setId(R.id.mr_map_image);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Drawn over the image and under the labels.
        routeView = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawRoute(canvas);
            }
        };
        addView(routeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        nameView = new TextView(context);
        nameView.setId(R.id.mr_map_name);
        nameView.setPadding(Dev.get().dpToPix(8), Dev.get().dpToPix(8), Dev.get().dpToPix(8), Dev.get().dpToPix(8));
        addView(nameView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

        locationView = new ImageView(context);
        locationView.setId(R.id.mr_map_location);
        locationView.setImageBitmap(new LocationTexture(context, LocationTexture.State.SIMULATED).getBitmap());
        locationView.setVisibility(GONE);
        addView(locationView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        routePaint.setAntiAlias(true);
        routePaint.setStyle(Paint.Style.STROKE);
        routePaint.setStrokeWidth(Dev.get().dpToPix(4));
        routePaint.setColor(getResources().getColor(R.color.mr_callout_blue));
    }

    public MapInfo getMap() {
        return mapInfo;
    }

    /**
     * Shows the given map. Markers stay until a REMOVE transaction takes them away.
     */
    public void setMap(MapInfo mapInfo) {
        this.mapInfo = mapInfo;
        nameView.setText(mapInfo.name);
        // Glide loads the image asynchronously; the name shows at once.
        Glide.with(getContext()).load(mapInfo.imageUrl).into(imageView);
        // The location may belong to the previous map, so its visibility is checked again.
        updateLocationView();
        routeView.invalidate();
        requestLayout();
    }

    /**
     * The user's location comes from the device in the SDK; this stand-in gives a fixed point of
     * the shown map, its centre.
     */
    public MeridianLocation getSimulatedLocation() {
        // A 400 by 300 map gives the point (200, 150).
        return new MeridianLocation(mapInfo.key, new PointF(mapInfo.width / 2f, mapInfo.height / 2f));
    }

    /**
     * Draws the location while it is on the shown map.
     */
    public void setUserLocation(MeridianLocation location) {
        this.location = location;
        // A location on another map is kept but hidden.
        updateLocationView();
        requestLayout();
    }

    /**
     * The route's path on the shown map, as interleaved x,y map coordinates.
     */
    public void setRoutePoints(float[] points) {
        // The array is kept, not copied; an odd last value is never drawn.
        routePoints = points;
        routeView.invalidate();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markerViews.keySet());
    }

    /**
     * UPDATE adds markers not shown yet and places all given ones again, REMOVE takes them away and
     * INVALIDATE places them again. The listener hears completion, and the end of the animation at
     * the same time since nothing is animated.
     */
    public void commitTransaction(Transaction transaction) {
        Marker[] markers = transaction.getMarkers();
        if (markers != null) {
            for (Marker marker : markers) {
                if (transaction.getType() == Transaction.Type.REMOVE) {
                    TextView view = markerViews.remove(marker);
                    if (view != null) removeView(view);
                } else if (transaction.getType() == Transaction.Type.UPDATE && !markerViews.containsKey(marker)) {
                    TextView view = new TextView(getContext());
                    view.setText(marker.getName());
                    view.setBackgroundResource(R.drawable.mr_map_controls_bg);
                    view.setPadding(Dev.get().dpToPix(4), Dev.get().dpToPix(2), Dev.get().dpToPix(4), Dev.get().dpToPix(2));
                    markerViews.put(marker, view);
                    addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
            }
        }
        // Runs for every type, and is all INVALIDATE does: onLayout then places each marker again.
        requestLayout();

        Transaction.Listener listener = transaction.getListener();
        if (listener != null) {
            listener.onTransactionComplete();
            listener.onTransactionAnimationComplete();
        }
    }

    private void updateLocationView() {
        // Visible only with a location on the shown map; onLayout relies on this when it reads the
        // location.
        boolean shown = location != null && mapInfo != null && location.getMapKey().equals(mapInfo.key);
        locationView.setVisibility(shown ? VISIBLE : GONE);
    }

    /**
     * Map coordinates to view pixels, the way the FIT_CENTER image is placed.
     */
    private PointF toView(float x, float y) {
        // Scale stays 1 when the map has no size.
        float scale = 1;
        if (mapInfo != null && mapInfo.width > 0 && mapInfo.height > 0) {
            // Fits the whole map: a 200 by 100 view and a 400 by 100 map give scale 0.5, left 0
            // and top 25, so map point (200, 50) lands at (100, 50).
            scale = Math.min((float) getWidth() / mapInfo.width, (float) getHeight() / mapInfo.height);
        }
        float left = mapInfo != null ? (getWidth() - mapInfo.width * scale) / 2 : 0;
        float top = mapInfo != null ? (getHeight() - mapInfo.height * scale) / 2 : 0;
        return new PointF(left + x * scale, top + y * scale);
    }

    private void place(View view, float x, float y) {
        PointF p = toView(x, y);
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        // Centres the view on the point and keeps its measured size, even when that size is odd.
        view.layout((int) p.x - w / 2, (int) p.y - h / 2, (int) p.x - w / 2 + w, (int) p.y - h / 2 + h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The frame lays out the children first; markers and location are then moved to their map
        // points, overriding that.
        super.onLayout(changed, left, top, right, bottom);
        for (Map.Entry<Marker, TextView> entry : markerViews.entrySet()) {
            place(entry.getValue(), entry.getKey().getX(), entry.getKey().getY());
        }
        if (locationView.getVisibility() == VISIBLE) {
            place(locationView, location.getPoint().x, location.getPoint().y);
        }
    }

    private void drawRoute(Canvas canvas) {
        // At least two points are needed to draw a line.
        if (routePoints.length >= 4) {
            Path path = new Path();
            PointF p = toView(routePoints[0], routePoints[1]);
            path.moveTo(p.x, p.y);
            // The i + 1 bound skips a trailing lone value.
            for (int i = 2; i + 1 < routePoints.length; i += 2) {
                p = toView(routePoints[i], routePoints[i + 1]);
                path.lineTo(p.x, p.y);
            }
            canvas.drawPath(path, routePaint);
        }
    }
}
