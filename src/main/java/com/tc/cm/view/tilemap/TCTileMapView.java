/*
 * Stacks a TileMapView, a highlight view and a layout for overlay views inside an AbsoluteLayout,
 * and passes map calls straight through to the TileMapView. Views that other classes add or remove
 * are sent to the top layer by checking the caller on the stack. As the map's listener, it
 * refreshes every ViewOverlay on viewport and scale changes, moves a visible highlight to its map
 * point, and hides it on touch up or multi-touch. It relays the remaining events to one optional
 * TCTileMapViewListener.
 */
package com.tc.cm.view.tilemap;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.Iterator;

import app.overlay.MapOverlay;
import app.overlay.Overlay;
import app.overlay.ViewOverlay;

/**
 * 包装一层TileMapView
 *
 */
public class TCTileMapView extends AbsoluteLayout implements TileMapView.TileMapListener {
	
	public TileMapView mapView;
	
	public View highlightView;
	/**
	 * Map coordinates of the highlight, which layoutHighlight turns into a screen position each
	 * time the viewport changes.
	 */
	public int highlightX;
	public int highlightY;
	
	// 仅包含ViewOverlay, MapOverlay直接交给mapView
	public ArrayList overlays;
	public AbsoluteLayout overlayLayer;
	
	public TCTileMapViewListener listener;
	
	public TCTileMapView(Context context) {
		this(context, null);
	}
	
	public TCTileMapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TCTileMapView(Context context, AttributeSet attrs, int defStyleAttr) {
		// The order of children sets the drawing order: the map at the bottom, the highlight above
		// it and the overlay layer on top. The one-argument addView used here goes through
		// isDirectCall, which finds this class as the caller and sends the view to the base
		// layout. AbsoluteLayout then gives it default params of wrap size at 0,0, which
		// layoutHighlight later casts and edits.
		super(context, attrs, defStyleAttr);
		mapView = new TileMapView(context);
		highlightView = new View(context);
		overlayLayer = new AbsoluteLayout(context);
		
		addView(mapView, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				0, 0));
		
		addView(highlightView);
		highlightView.setVisibility(GONE);
		
		addView(overlayLayer,
				new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
						0, 0));
	}

	public void loadMapTile(int mapId, int subId, String name,
							String idf, boolean returnThumbnail, boolean use2x, int maxZoomLevel) {
		mapView.configure(mapId, subId, idf, name, returnThumbnail, use2x, maxZoomLevel, this);
	}
	
	public void init() {
		mapView.zoomIn();
	}
	
	public boolean isLoaded() {
		return mapView.isDimmed();
	}
	
	public void clearAll() {
		clearOverlays();
		mapView.resetCache();
	}
	
	public void resetView() {
		mapView.zoomOut();
	}
	
	public Point toMapPoint(int screenX, int screenY) {
		return mapView.toTileCoordsScaled(screenX, screenY);
	}
	
	public Point toScreenPoint(int mapX, int mapY) {
		return mapView.toTileCoords(mapX, mapY);
	}
	
	public void moveTo(int mapX, int mapY, boolean immediate) {
		mapView.centerOn(mapX, mapY, immediate);
	}
	
	public void zoomInAt(int x, int y) {
		mapView.zoomInAt(x, y);
	}

	public void setBounds(int x1, int y1, int x2, int y2) {
		mapView.zoomToRect(x1, y1, x2, y2);
	}
	
	public void setZoomLevel(int level) {
		mapView.setZoom(level);
	}
	
	public int getCurrentZoomLevel() {
		return mapView.getZoom();
	}
	
	public float getCurrentScale() {
		return mapView.getScale();
	}
	
	public int getZoomScale(int zoom) {
		return mapView.toScreenLength(zoom);
	}
	
	public int getScaleForLevel(int zoom) {
		return mapView.toTileLength(zoom);
	}
	
	public int getMaxZoomLevel() {
		return mapView.getMaxZoom();
	}
	
	public int getMapWidth() {
		return mapView.getMapWidth();
	}
	
	public int getMapHeight() {
		return mapView.getMapHeight();
	}
	
	@Override
	public void onViewportChanged() {
		// overlays stays null until the first ViewOverlay is added.
		if (overlays != null) {
			for (Object o : overlays) {
				((ViewOverlay)o).onUpdate(this);
			}
		}
		
		if (highlightView.getVisibility() == View.VISIBLE) {
			// A width and height of 0 keep the current size, so this call only moves the
			// highlight.
			layoutHighlight(0, 0);
		}
		
		if (listener != null) {
			listener.onRefresh();
		}
		
	}
	
	/**
	 * A MapOverlay goes to the map view. A ViewOverlay is stored only once, checked with contains,
	 * and gets onAdd after it is in the list. An Overlay of neither kind is ignored.
	 */
	public void addOverlay(Overlay o) {
		if (o instanceof MapOverlay) {
			mapView.addOverlay((MapOverlay)o);
		} else if (o instanceof ViewOverlay) {
			if (overlays == null) {
				overlays = new ArrayList();
			}
			
			if (!overlays.contains(o)) {
				ViewOverlay vo = (ViewOverlay)o;
				overlays.add(vo);
				vo.onAdd(this);
			}
		}
	}
	
	public void clearOverlays() {
		if (overlays != null) {
			Iterator iter = overlays.iterator();
			while (iter.hasNext()) {
				ViewOverlay o = (ViewOverlay)iter.next();
				// Each overlay leaves the list before its onRemove runs, so onRemove already sees
				// it removed.
				iter.remove();
				o.onRemove(this);
			}
		}
		mapView.clearOverlays();
	}

	@Override
	public void addView(View child) {
		if (isDirectCall()) {
			super.addView(child);
		} else {
			overlayLayer.addView(child);
		}
	}

	@Override
	public void removeView(View child) {
		if (isDirectCall()) {
			super.removeView(child);
		} else {
			overlayLayer.removeView(child);
		}
	}
	
	// 调用addView/removeView的是否为本类自身；外部添加的View放入overlayLayer
	public final boolean isDirectCall() {
		// Frame 0 is this method, frame 1 is addView or removeView, and frame 2 is their caller. A
		// match needs the caller's class to equal this class or the runtime class.
		StackTraceElement e = (new Throwable()).getStackTrace()[2];
		return TCTileMapView.class.getName().equals(e.getClassName())
				|| getClass().getName().equals(e.getClassName());
	}
	
	@Override
	public void onScaleChanged() {
		if (overlays != null) {
			for (Object o : overlays) {
				((ViewOverlay)o).onUpdate(this);
			}
		}
		if (listener != null) {
			listener.onRelease();
		}
	}
	
	public void setTCTileMapViewListener(TCTileMapViewListener listener) {
		this.listener = listener;
	}
	
	public void showHighlight() {
		highlightView.setVisibility(View.VISIBLE);
	}
	
	public void hideHighlight() {
		highlightView.setVisibility(View.GONE);
	}
	
	public void setHighlightPosition(int mapX, int mapY, int width, int height) {
		highlightX = mapX;
		highlightY = mapY;
		layoutHighlight(width, height);
	}
	
	public void setTouchHighlightAreaBackground(int drawableId) {
		highlightView.setBackgroundResource(drawableId);
	}
	
	public final void layoutHighlight(int width, int height) {
		LayoutParams params = (LayoutParams)highlightView.getLayoutParams();
		Point screen =toScreenPoint(highlightX, highlightY);
		params.x = screen.x;
		params.y = screen.y;
		
		// 0, WRAP_CONTENT and MATCH_PARENT all keep the current size. For example,
		// setHighlightPosition(100, 200, 40, 40) sets a 40 by 40 box whose top-left is what
		// toScreenPoint returns for (100, 200).
		if (width != 0 && width != LayoutParams.WRAP_CONTENT && width != LayoutParams.MATCH_PARENT) {
			params.width = width;
		}
		
		if (height != 0 && height != LayoutParams.WRAP_CONTENT && height != LayoutParams.MATCH_PARENT) {
			params.height = height;
		}
		
		// The params are changed in place, so a layout request is needed for the new position and
		// size to take effect.
		highlightView.requestLayout();
	}

	@Override
	public void onTouchDown(int x, int y) {
		if (listener != null) {
			listener.onZoom(x, y);
		}
	}

	@Override
	public void onDoubleTapAt(int x, int y) {
		if (listener != null) {
			listener.onPan(x, y);
		}
	}

	@Override
	public void onMapLoaded() {
		if (listener != null) {
			listener.onMapLoaded();
		}
	}

	@Override
	public void onSingleTapAt(int x, int y) {
		if (listener != null) {
			listener.onTap(x, y);
		}
	}

	@Override
	public void onMultiTouch(MotionEvent event) {
		// A highlight shown with showHighlight lasts only until the next multi-touch or touch-up
		// event.
		hideHighlight();
	}

	@Override
	public void onTouchUp(int x, int y) {
		hideHighlight();
	}
	
	public void release() {
		mapView.dim();
	}
	
	public void stopLoading() {
		mapView.undim();
	}
	
	public interface TCTileMapViewListener {
		void onMapLoaded();
		void onTap(int mapX, int mapY);
		void onRefresh();
		
		void onPan(int mapX, int mapY);
		void onZoom(int mapX, int mapY);
		void onRelease();
	}
}
