/*
 * Base for a map marker whose bitmap comes from a subclass and is drawn at a fixed position plus
 * pixel offsets. Both offsets start at 65535 to mark them unmeasured, and the first getter call
 * runs the subclass measure(). computeBounds places the bitmap rectangle from these values, and
 * containsPoint later tests that rectangle.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.tc.cm.view.tilemap.TileMapView;

public abstract class MapItem {
    public Point position;

    public Rect bounds;

    public int offsetX;

    public int offsetY;

    public boolean visible;

    public abstract Bitmap getBitmap();

    public MapItem(Point position) {
        this.position = position;
        this.offsetX = 65535;
        this.offsetY = 65535;
        this.visible = true;
    }

    public int getBitmapHeight() {
        Bitmap bitmap = getBitmap();
        if (bitmap != null)
            return bitmap.getHeight();
        return 0;
    }

    /**
     * If measure() leaves the value at 65535, every call measures again.
     */
    public int getOffsetX() {
        if (this.offsetX == 65535)
            measure();
        return this.offsetX;
    }

    public int getOffsetY() {
        if (this.offsetY == 65535)
            measure();
        return this.offsetY;
    }

    public Point getPosition() { return this.position; }

    /**
     * If the position converts to (100, 200), the offsets are (-16, -32) and the bitmap is 32x32,
     * the bounds become (84, 168, 116, 200). Without update, or without a bitmap, the previous
     * bounds are returned unchanged.
     */
    public Rect computeBounds(TileMapView mapView, boolean update) {
        Point tileCoords = mapView.toTileCoords(this.position.x, this.position.y);
        tileCoords.x += getOffsetX();
        tileCoords.y += getOffsetY();
        if (this.bounds == null)
            this.bounds = new Rect();
        if (update) {
            Bitmap bitmap = getBitmap();
            if (bitmap != null) {
                this.bounds.left = tileCoords.x;
                this.bounds.top = tileCoords.y;
                this.bounds.right = this.bounds.left + bitmap.getWidth();
                this.bounds.bottom = this.bounds.top + bitmap.getHeight();
            }
        }
        return this.bounds;
    }
    public int getBitmapWidth() {
        Bitmap bitmap = getBitmap();
        if (bitmap != null)
            return bitmap.getWidth();
        return 0;
    }
    public boolean containsPoint(int x, int y) {
        // Bounds exist only after computeBounds has run once, so an item never drawn never matches
        // a tap.
        if (this.bounds == null)
            return false;
        return this.bounds.contains(x, y);
    }

    public abstract void measure();

    public boolean isVisible() { return this.visible; }

    public void setOffsetX(int offsetX) { this.offsetX = offsetX; }

    public void setOffsetY(int offsetY) { this.offsetY = offsetY; }
}
