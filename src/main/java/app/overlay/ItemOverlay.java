/*
 * Draws a list of bitmap map items on the canvas of an attached TileMapView and routes taps to
 * them. draw stores each item's screen rectangle through MapItem.computeBounds, and onTouch
 * hit-tests those stored rectangles, so taps match only where items were last drawn. addItem,
 * removeItem and clearItems ask the attached view to refresh, and that refresh is skipped while no
 * view is attached.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.tc.cm.view.tilemap.TileMapView;

import java.util.ArrayList;

public class ItemOverlay extends MapOverlay {
    public ArrayList<MapItem> items;

    public Paint paint;

    public TileMapView mapView;

    /**
     * The list is kept by reference, so clearItems and onDetach also empty the caller's list.
     */
    public ItemOverlay(ArrayList<MapItem> items) {
        this.items = items;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        this.paint = new Paint(1);
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.mapView == null || this.items == null)
            return;
        int i = 0;
        int size = this.items.size();
        while (i < size) {
            MapItem mapItem = this.items.get(i);
            Point point = mapItem.getPosition();
            if (mapItem.isVisible() && this.mapView.isPointInView(point.x, point.y)) {
                Rect rect = mapItem.computeBounds(this.mapView, true);
                // A null source rectangle draws the whole bitmap into the bounds, which have the
                // bitmap's own size.
                if (mapItem.getBitmap() != null)
                    canvas.drawBitmap(mapItem.getBitmap(),  null, rect, this.paint);
            } else {
                // Hidden items keep their previous bounds; only a missing Rect is created.
                // Visible off-screen items are not drawn, so their bounds are emptied.
                Rect rect = mapItem.computeBounds(this.mapView, false);
                if (mapItem.isVisible())
                    rect.setEmpty();
            }
            i++;
        }
    }

    @Override
    public void onAttach(TileMapView tileMapView) {
        this.mapView = tileMapView;
    }

    @Override
    public boolean onTouch(MotionEvent motionEvent) {
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();

        if (this.items != null) {
            int index = 0;
            // Items are tested in list order and only the first hit is reported, so the earlier
            // item wins where bounds overlap.
            while (index < this.items.size()) {
                MapItem mapItem = this.items.get(index);
                if (mapItem.isVisible() && mapItem.containsPoint(x, y)) {
                    onItemTap(index);
                    return true;
                }
                index++;
            }
        }
        return false;
    }

    @Override
    public void onDetach(TileMapView tileMapView) {
        clearItems();
        this.mapView = null;
    }

    public void addItem(MapItem mapItem) {
        if (this.items == null)
            this.items = new ArrayList<MapItem>();
        this.items.add(mapItem);
        notifyMapChanged();
    }

    public void clearItems() {
        if (this.items != null) {
            this.items.clear();
            notifyMapChanged();
        }
        System.gc();
        System.runFinalization();
    }

    public MapItem getItem(int index) {
        if (this.items != null)
            return this.items.get(index);
        return null;
    }

    public boolean isEmpty() { return (size() == 0); }

    /**
     * Hook for subclasses that receives the list index of the tapped item; by default it does
     * nothing.
     */
    public void onItemTap(int index) {}

    public void notifyMapChanged() {
        if (this.mapView != null) {
            this.mapView.refreshView();
        }
    }

    /**
     * As in getItem, an index out of range throws from ArrayList.
     */
    public void removeItem(int index) {
        if (this.items != null) {
            this.items.remove(index);
            notifyMapChanged();
        }
    }

    public int size() {
        if (this.items == null)
            return 0;
        return this.items.size();
    }
}
