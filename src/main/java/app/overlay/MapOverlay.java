/*
 * Contract for TileMapView overlays drawn on a canvas: drawing, a touch handler that returns true
 * when it takes the event, and attach and detach callbacks.
 */
package app.overlay;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.tc.cm.view.tilemap.TileMapView;

public abstract class MapOverlay extends Overlay {

    public abstract void draw(Canvas canvas);

    public abstract void onAttach(TileMapView mapView);

    public abstract boolean onTouch(MotionEvent event);

    public abstract void onDetach(TileMapView mapView);
}
