/*
 * Extends the Mapbox map view so that a short tap drops one marker at the tapped point, or moves
 * it if one already exists, while other gestures still pan and zoom the map. onTouchEvent turns a
 * tap into map coordinates and calls createMarker or moveMarker. MainActivity reads the marker
 * back through getMarkerLatLng and the two flags. markerAdded must be true before moveMarker or
 * getMarkerLatLng is used, because both work on the single marker field that createMarker sets.
 */
package np.com.naxa.swmanepal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.MapView;

public class CustomMapView extends MapView {
    private Marker marker;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP, so an UP without a matching DOWN places
     * nothing.
     */
    private boolean touchStarted;
    private long startTime;
    private float startX;
    private float startY;
    private Context context;
    private boolean markerAdded = false;
    /**
     * True only after a tap has placed or moved the marker; once it is set, MainActivity stops
     * moving the marker to new location fixes.
     */
    private boolean markerMoved = false;

    /**
     * Constructor matching superclass mandatory for Android MapView instantiation
     */
    public CustomMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchStarted = true;
                startTime = ev.getEventTime();
                startX = ev.getX();
                startY = ev.getY();
                // prevents parent view from taking over
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                // a short tap places or moves the marker
                if (touchStarted) {
                    // Only a press shorter than 200 ms that stays within the touch slop counts as
                    // picking a location. Longer presses and swipes only reach the map below as pan
                    // or zoom gestures.
                    int slop = ViewConfiguration.get(context).getScaledTouchSlop();
                    if (ev.getEventTime() - startTime < 200 && Math.abs(ev.getX() - startX) <= slop
                            && Math.abs(ev.getY() - startY) <= slop) {
                        // Converts the release point's screen pixels to latitude and longitude
                        // through the current map projection.
                        ILatLng point = getProjection().fromPixels(ev.getX(), ev.getY());
                        if (!markerAdded)
                            createMarker(point.getLatitude(), point.getLongitude(), "Selected Location", "");
                        else {
                            moveMarker(point.getLatitude(), point.getLongitude());
                        }
                        markerMoved = true;
                    }
                    touchStarted = false;
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // The event is always passed on to the map and true is returned, so this view keeps the
        // whole gesture and the map still pans and zooms under it.
        super.onTouchEvent(ev);

        return true;
    }

    public void createMarker(double lat, double lng, String title, String description) {
        marker = new Marker(this, title, description, new LatLng(lat, lng));
        this.addMarker(marker);
        markerAdded = true;
        // Creating a marker also recenters the map on it.
        setCenter(lat, lng);
    }

    public void moveMarker(double lat, double lng) {
        marker.setPoint(new LatLng(lat, lng));
    }

    public LatLng getMarkerLatLng() {
        return marker.getPoint();
    }

    public boolean isMarkerAdded() {
        return markerAdded;
    }

    public boolean isMarkerMoved() {
        return markerMoved;
    }

    public void setCenter(double lat, double lng) {
        setCenter(new CustomLatLng(lat, lng));
    }

    /**
     * Clears both flags so that the next location fix or tap creates a fresh marker through
     * createMarker.
     */
    public void resetMapView() {
        removeMarker(marker);
        markerAdded = false;
        markerMoved = false;
    }

    /**
     * Small ILatLng holder with altitude fixed at zero, used only to hand plain coordinates to the
     * superclass setCenter.
     */
    private class CustomLatLng implements ILatLng {
        private double lat;
        private double lng;

        CustomLatLng(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        public double getLatitude() {
            return lat;
        }

        @Override
        public double getLongitude() {
            return lng;
        }

        @Override
        public double getAltitude() {
            return 0;
        }

    }
}
