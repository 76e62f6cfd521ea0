/*
 * Places an Android View as a child of a TCTileMapView and keeps it pinned to a tile coordinate.
 * onAdd inserts the view. onUpdate converts the tile point to a screen point and writes it, plus
 * pixel offsets, into the view's AbsoluteLayout params. show places the view and moves the map to
 * the item. Offsets start at 65535, and the first onUpdate that sees this measures the view and
 * calls the subclass initialize().
 */
package app.overlay;

import android.graphics.Point;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;

import com.tc.TCUtil;
import com.tc.cm.view.tilemap.TCTileMapView;

public abstract class ViewItem extends ViewOverlay {
    public View view;

    public int offsetX;

    public int offsetY;

    public Object tag;

    public int tileX;

    public int tileY;

    public Animation hideAnimation;

    public Animation showAnimation;

    public int width;

    public int height;

    public ViewItem(View view, int width, int height) {
        this.view = view;
        this.offsetX = 65535;
        this.offsetY = 65535;
        this.width = width;
        this.height = height;
    }

    @Override
    public void onAdd(TCTileMapView tilemapView) {
        tilemapView.addView(this.view);
        // A size of 65535 or of zero or less leaves the view's own layout size in place.
        if (this.width != 65535 && this.width > 0)
            this.view.getLayoutParams().width = this.width;
        if (this.height != 65535 && this.height > 0)
            this.view.getLayoutParams().height = this.height;
        this.view.requestLayout();
    }

    public abstract void initialize();

    @Override
    public void onRemove(TCTileMapView tileMapView) {
        tileMapView.removeView(this.view);
        // The view is released here, so onUpdate, hide or show must not be called after removal.
        this.view = null;
        System.gc();
        System.runFinalization();
    }

    @Override
    public void onUpdate(TCTileMapView tileMapView) {
        // 8 is View.GONE, so a gone item is not repositioned.
        if (this.view.getVisibility() == 8)
            return;
        Point point = tileMapView.toScreenPoint(this.tileX, this.tileY);
        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)this.view.getLayoutParams();
        // Only offsetX is checked; if initialize() leaves it at 65535, measuring and initialize()
        // repeat on every update.
        if (this.offsetX == 65535) {
            TCUtil.measureView(this.view);
            initialize();
        }
        layoutParams.x = point.x + this.offsetX;
        layoutParams.y = point.y + this.offsetY;
        this.view.requestLayout();
    }

    public int getViewHeight() {
        TCUtil.measureView(this.view);
        return this.view.getMeasuredHeight();
    }

    public Object getTag() { return this.tag; }

    public int getVisibility() { return this.view.getVisibility(); }

    public int getViewWidth() {
        TCUtil.measureView(this.view);
        return this.view.getMeasuredWidth();
    }

    public void hide() {
        this.view.setVisibility(View.GONE);
        if (this.hideAnimation != null)
            this.view.startAnimation(this.hideAnimation);
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public void setTag(Object tag) { this.tag = tag; }

    public void show(TCTileMapView tilemapView, int tileX, int tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
        // The view must become visible before onUpdate, which skips gone views.
        this.view.setVisibility(View.VISIBLE);
        onUpdate(tilemapView);
        if (this.showAnimation != null)
            this.view.startAnimation(this.showAnimation);
        boolean fits;
        int mapWidth = tilemapView.getWidth();
        int mapHeight = tilemapView.getHeight();
        int measuredWidth = this.view.getMeasuredWidth();
        int measuredHeight = this.view.getMeasuredHeight();
        // The top-left point at which the view would sit centered in the map view.
        int centerX = mapWidth / 2 - measuredWidth / 2;
        int centerY = mapHeight / 2 - measuredHeight / 2;
        // zoom out until the view fits inside the map
        do {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)this.view.getLayoutParams();
            // The gap between the view's current position and the centered position is converted
            // to a map point. That point must lie inside the map size reduced by getScaleForLevel
            // of the view size; if not, init() runs and the check repeats until it passes or the
            // zoom level reaches 0.
            Point point = tilemapView.toMapPoint(0 - (centerX - layoutParams.x), 0 - (centerY - layoutParams.y));
            if (point.x >= 0 && point.y >= 0 && point.x < tilemapView.getMapWidth() - tilemapView.getScaleForLevel(mapWidth) && point.y < tilemapView.getMapHeight() - tilemapView.getScaleForLevel(mapHeight)) {
                fits = true;
            } else {
                fits = false;
            }
            // In a do-while, continue jumps to the loop condition, which then exits because fits
            // is true.
            if (fits)
                continue;
            tilemapView.init();
        } while (!fits && tilemapView.getCurrentZoomLevel() > 0);
        // The target is the tile point moved up by half the view's height, as converted by
        // getScaleForLevel.
        tilemapView.moveTo(tileX, tileY - tilemapView.getScaleForLevel(getViewHeight() / 2), false);
    }
}
