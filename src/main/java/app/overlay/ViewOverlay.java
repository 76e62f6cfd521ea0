/*
 * Contract for overlays backed by child views of a TCTileMapView, with add, remove and update
 * callbacks.
 */
package app.overlay;

import com.tc.cm.view.tilemap.TCTileMapView;

public abstract class ViewOverlay extends Overlay {

    public abstract void onAdd(TCTileMapView mapView);

    public abstract void onRemove(TCTileMapView mapView);

    public abstract void onUpdate(TCTileMapView mapView);
}
