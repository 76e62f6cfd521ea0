/*
 * Draws a large tiled image from tile files in a cache directory and lets the user drag, fling,
 * pinch and tap it, with overlays drawn on top. Zoom has two parts: an integer level, where each
 * step halves the resolution and picks another set of tile files, and a float scale within that
 * level. scaleUp and scaleDown convert between screen pixels and internal map pixels, and
 * scrollX/scrollY hold the map pixel at the view's top-left. configure must run first; every move
 * then ends in refreshView, which clamps the scroll and invalidates, and onDraw loads tiles
 * through the BitmapLoader cache. Public coordinates are full resolution; on small screens they
 * are halved internally and 256-pixel tiles are used.
 */
package com.tc.cm.view.tilemap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import app.overlay.BitmapLoader;
import app.overlay.MapOverlay;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * The view registers itself with its own GestureDetector, so the gesture callbacks below run only
 * for events that onTouchEvent forwards to the detector.
 */
public class TileMapView extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	/*** INTERFACE ***/
	
	public interface TileMapListener {
		/**
		 * The four tap and touch callbacks receive full-resolution map coordinates from
		 * toTileCoordsScaled, even when the view works in halved coordinates internally.
		 */
		void onTouchDown(int mapX, int mapY);
		void onTouchUp(int mapX, int mapY);
		void onSingleTapAt(int mapX, int mapY);
		void onDoubleTapAt(int mapX, int mapY);
		/**
		 * Called with the raw event for every two-pointer event, before the view does its own
		 * pinch handling.
		 */
		void onMultiTouch(MotionEvent event);
		/**
		 * animateZoom calls this once per level step, so a change across several levels notifies
		 * several times.
		 */
		void onScaleChanged();
		void onViewportChanged();
		/** 
		* Note: this event may be called twice upon load. 
		* Listeners should be sure to check if they have previously 
		* been notified of this event and ignore any unnecessary calls. 
		*/
		void onMapLoaded();
	}

	/*** STATIC ***/
	
	public static final int dimColor = Color.parseColor("#8CE4E4E4");
	
	// continues a fling by polling the scroller until it finishes
	public class ScrollHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Code 0 is the only message. Each one advances the scroller, copies its position into
			// the scroll fields, redraws, notifies, and reposts itself until the fling ends.
			// onTouchEvent stops the chain by removing code 0.
			switch (msg.what) {
			case 0:
				scroller.computeScrollOffset();
				// These are map pixels because onFling started the scroller from scrollX/scrollY,
				// with bounds 0..maxOffsetX/Y.
				scrollX = scroller.getCurrX();
				scrollY = scroller.getCurrY();

				refreshView();
				if (listener != null)
					listener.onViewportChanged();

				if (!scroller.isFinished())
					scrollHandler.sendEmptyMessage(0);
				break;
			}
		}
	}
	
	/*** PUBLIC ***/
	
	public boolean isDimmed() {
		return dimmed;
	}

	/* *
	 * Ensures the given x and y coordinates are within the bounds
	 * of the view.
	 */
	public boolean isPointInView(int x, int y) {
		// Converts the map point to a screen pixel and tests it against the half-open range [0,
		// viewWidth) x [0, viewHeight).
		Point pt = toTileCoords(x, y);
		if ((pt.x >= 0 && pt.x < viewWidth) 
			&& (pt.y >= 0 && pt.y < viewHeight)) {
			return true;
		}
		return false;
	}

	/* *
	 * Translates from x and y map coordinates, to screen 
	 * coordinates.
	 */
	public Point toTileCoords(int x, int y) {
		if (highDensity) {
			return toScreenCoords(x, y);
		} else {
			// Example at low density: x=2000, scrollX=600, zoom 1, scale 1.5 gives (1000-600)=400,
			// /2=200, *1.5=300 screen pixels.
			int tx = scaleDown((x / 2) - scrollX);
			int ty = scaleDown((y / 2) - scrollY);
			return new Point(tx, ty);
		}
	}

	/* *
	 * Translates from tile scalar to screen scalar.
	 */
	public int toScreenLength(int tileLength) {
		int screenLength = scaleDown(tileLength);
		if (highDensity)
			return screenLength;
		
		// At low density, map lengths are halved before they can be shown in screen pixels.
		return screenLength / 2;
	}
	
	public boolean highDensity;
	public boolean useJpg;
	public boolean dimmed;
	/**
	 * 0 is idle, 1 is a single finger passed to the detector, 2 is a two-finger pinch, and 3 is
	 * any other multi-touch, which is ignored.
	 */
	public int touchMode = 0;
	public boolean touchLocked;
	/**
	 * -7 means no size has been applied yet. configure restores it, so the next positive size
	 * always counts as a change.
	 */
	public int viewWidth = -7;
	public int viewHeight = -7;
	public int scrollX;	// scroll position in map pixels
	public int scrollY;
	/**
	 * The largest scroll that still fills the view. It is 0 when the visible span is wider than
	 * the map.
	 */
	public int maxOffsetX;
	public int maxOffsetY;
	/**
	 * Level 0 is the most detailed. Level n shows map pixels divided by 2^n.
	 */
	public int zoom;
	public int maxZoom;
	public int mapWidth;
	public int mapHeight;
	public int screenWidth;
	public int screenHeight;
	/**
	 * animateZoom keeps this in [1, 2), and at exactly 1 on level 0.
	 */
	public float scale;
	/**
	 * 0 means the next pinch move only records a baseline distance and does not rescale.
	 */
	public float pinchDistance;
	public int tileSize;
	public int backgroundColor;
	public String tilePrefix;
	public String cacheDir;
	public String fileSuffix;
	public Paint paint;
	public Point focusPoint;	// used for zoom calculations
	/**
	 * The screen pixel where focusPoint should appear. updateScrollBounds derives scrollX/scrollY
	 * from the pair.
	 */
	public Point anchorPoint;
	public Matrix matrix;
	public GestureDetector detector;
	public Scroller scroller;
	public Handler scrollHandler;
	public TileMapListener listener;
	public ArrayList<MapOverlay> overlays;

	public final void updateViewSize() {
		// Note: If the layout height and width are set to "match_parent" or "wrap_content" the height or 
		// width may initially be zero. This check skips the update until the view has a size.
		int width = getWidth();
		int height = getHeight();
		if (width > 0 && height > 0) {
			// A real size change resets to maxZoom at scale 1, which is fully zoomed out, and only
			// that path reaches onMapLoaded. An unchanged size returns early.
			if (viewWidth != width || viewHeight != height) {
				viewWidth = width;
				viewHeight = height;
				zoom = maxZoom;
				scale = 1f;
				
				updateScrollBounds();
				refreshView();
			} else {
				return;	// do nothing
			}
			measure(mapWidth, mapHeight);
		} else {
			return;	// do nothing
		}
		if (listener != null)
			listener.onMapLoaded();
	}
	
	public final void updateScrollBounds() {
		// Example: mapWidth 4096, viewWidth 1080, zoom 1, scale 1.5 gives scaleUp=1080*2/1.5=1440,
		// so maxOffsetX=2656.
		maxOffsetX = mapWidth - scaleUp(viewWidth);
		maxOffsetY = mapHeight - scaleUp(viewHeight);
		
		if (maxOffsetX < 0)
			maxOffsetX = 0;
		if (maxOffsetY < 0)
			maxOffsetY = 0;
		
		// keep the focus point under the anchor point on screen
		scrollX = focusPoint.x - scaleUp(anchorPoint.x);
		// The result may fall outside 0..maxOffset. The refreshView that follows clamps it.
		scrollY = focusPoint.y - scaleUp(anchorPoint.y);
	}
	
	public void resetCache() {
		clearOverlays();
		// Also empties the tile cache that onDraw reads from, so tiles are decoded again on the
		// next draw.
		BitmapLoader.INSTANCE.clearCache();
	}
	
	public void clearOverlays() {
		if (overlays != null) {
			Iterator<MapOverlay> iterator = overlays.iterator();
			while (iterator.hasNext()) {
				MapOverlay next = iterator.next();
				// The overlay is removed from the list before onDetach, so it is no longer in the
				// list during that call.
				iterator.remove();
				next.onDetach(this);
			}
		}
		refreshView();
	}
	
	public final boolean canZoomIn(int screenX1, int screenY1, 
			int screenX2, int screenY2) {
		
		Point start = toTileCoords(screenX1, screenY1);
		Point end = toTileCoords(screenX2, screenY2);
		// Both points must land in the inner band between one seventh and six sevenths of the
		// view. For viewWidth 1080 that is x from 154 to 923.
		if ((start.x >= viewWidth / 7 
				&& start.x < (viewWidth / 7) * 6) 
					&& (start.y >= viewHeight / 7 
					&& start.y < (viewHeight / 7) * 6) 
						&& (end.x >= viewWidth / 7 
						&& end.x < (viewWidth / 7) * 6) 
							&& (end.y >= viewHeight / 7 
							&& end.y < (viewHeight / 7) * 6)) {
			
			// Level 0 cannot be magnified further, so it never reports room to zoom.
			if (zoom > 0) {
				return true;
			}
		}
		return false;
	}
	
	public void centerOn(int mapX, int mapY, boolean zoomIn) {
		if (!highDensity) {
			// Full-resolution input becomes internal coordinates at low density.
			mapX /= 2;
			mapY /= 2;
		}
		
		// check position
		scrollToCenter(mapX, mapY, zoomIn);
		refreshView();
		if (listener != null) {
			listener.onViewportChanged();
		}
	}
	
	public void zoomToRect(int mapX1, int mapY1, int mapX2, int mapY2) {
		// Centers the rectangle's midpoint, zooming in if needed until it can be centered. The
		// loop then adds 0.1 to the scale per step around the view center while both corners stay
		// in canZoomIn's band and the level is above 0.
		centerOn((mapX1 + mapX2) / 2, (mapY1 + mapY2) / 2, true);
		
		anchorPoint.x = viewWidth / 2;
		anchorPoint.y = viewHeight / 2;
		while(canZoomIn(mapX1, mapY1, mapX2, mapY2)) {
			focusPoint = toMapCoords(anchorPoint.x, anchorPoint.y);
			animateZoom(focusPoint.x, focusPoint.y, scale + 0.1f);
		}
	}
	
	public void zoomIn() {
		// Doubling at the view center drops one level at scale 1, keeping the map point under the
		// center where it is.
		anchorPoint.x = viewWidth / 2;
		anchorPoint.y = viewHeight / 2;
		focusPoint = toMapCoords(anchorPoint.x, anchorPoint.y);
		animateZoom(focusPoint.x, focusPoint.y, 2f);
	}
	
	public void zoomInAt(int mapX, int mapY) {
		focusPoint.x = mapX;
		focusPoint.y = mapY;
		if (!highDensity) {
			focusPoint.x = mapX / 2;
			focusPoint.y = mapY / 2;
		}
		// Anchoring at the point's current screen position keeps it under the same pixel while the
		// view drops one level.
		anchorPoint = toScreenCoords(focusPoint.x, focusPoint.y);
		animateZoom(focusPoint.x, focusPoint.y, 2f);
	}
	
	public void zoomOut() {
		anchorPoint.x = viewWidth / 2;
		anchorPoint.y = viewHeight / 2;
		focusPoint = toMapCoords(anchorPoint.x, anchorPoint.y);
		// A target of 0.5 moves up one level, or only resets the scale to 1 at maxZoom.
		animateZoom(focusPoint.x, focusPoint.y, 0.5f);
	}
	
	public void setZoom(int zoom) {
		// The requested level is clamped to 0..maxZoom. An unchanged level does nothing.
		if (zoom < 0)
			zoom = 0;
		else if (zoom > maxZoom)
			zoom = maxZoom;
		
		if (zoom != this.zoom) {
			anchorPoint.x = viewWidth / 2;
			anchorPoint.y = viewHeight / 2;
			focusPoint = toMapCoords(anchorPoint.x, anchorPoint.y);
			// Example: from level 3 to level 1 the factor is 2^2=4, and animateZoom halves it
			// twice to reach level 1 at scale 1.
			animateZoom(focusPoint.x, focusPoint.y, 
					(float) Math.pow(2, this.zoom - zoom));
		}
	}
	
	public int getMapHeight() {
		// Doubles back at low density, so an odd configured height reads one pixel smaller.
		if (highDensity)
			return mapHeight;
		else 
			return mapHeight * 2;
	}

	public int getMapWidth() {
		if (highDensity)
			return mapWidth;
		else
			return mapWidth * 2;
	}

	public int getMaxZoom() {
		return maxZoom;
	}

	public void dim() {
		this.dimmed = true;
	}

	public void undim() {
		this.dimmed = false;
	}
	
	public Point toTileCoordsScaled(int x, int y) {
		// The inverse of toTileCoords: screen pixel to full-resolution map coordinates.
		Point pt = toMapCoords(x, y);
		if (!highDensity) {
			pt.x *= 2;
			pt.y *= 2;
		}
		return pt;
	}
	
	public int toTileLength(int screenLength) {
		// The inverse of toScreenLength: screen length to full-resolution map length.
		int tileLength = scaleUp(screenLength);
		
		if (highDensity)
			return tileLength;
		else
			return tileLength *= 2;
	}
	
	public TileMapView(Context context) {
		
		super(context);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
		int density = Math.min(screenWidth, screenHeight);
		// Uses the shorter screen side, so rotation does not change the tile size.
		highDensity = density > 512;
		tileSize = highDensity ? 512 : 256;
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		matrix = new Matrix();
		scrollX = 0;
		scrollY = 0;
		focusPoint = new Point(0, 0);
		anchorPoint = new Point(0, 0);

		detector = new GestureDetector(context, this);
		scroller = new Scroller(context);
		scrollHandler = new ScrollHandler();
		
		dimmed = false;
		touchLocked = false;
	}

	// Implement OnGestureListener interface methods
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	/* *
	 * Triggers double-tap scroll-to events.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (listener != null) {
			// Only reports the point. The view does not zoom on a double tap itself.
			Point pt = toTileCoordsScaled((int) e.getX(), 
					(int) e.getY());
			listener.onDoubleTapAt(pt.x, pt.y);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// index of the first visible tile column and row
		int xMin = (int) Math.floor(scrollX / Math.pow(2, zoom) / tileSize);
		int yMin = (int) Math.floor(scrollY / Math.pow(2, zoom) / tileSize);
		
		// find the actual left and top offsets of the first tiles
		int xStart = (int) ((tileSize * xMin) 
				- (scrollX / Math.pow(2, zoom)));
		int yStart = (int) ((tileSize * yMin) 
				- (scrollY / Math.pow(2, zoom)));
		
		// find how many tiles fit within the screen dimensions
		int xCount = (int) (xStart == 0 ? Math.ceil(viewWidth / scale / tileSize) 
				: (Math.ceil((viewWidth - xStart - tileSize) / scale / tileSize) + 1));
		int yCount = (int) (yStart == 0 ? Math.ceil(viewHeight / scale / tileSize) 
				: (Math.ceil((viewHeight - yStart - tileSize) / scale / tileSize) + 1));
		
		canvas.drawColor(backgroundColor);
		for (int y = 0; y < yCount; y++) {
			for (int x = 0; x < xCount; x++) {
				// The translation is in level pixels and the scale is applied after it about the
				// origin, so both tile size and offset are multiplied by scale.
				matrix.reset();
				matrix.postTranslate(xStart + x * tileSize, 
						yStart + y * tileSize);
				matrix.postScale(scale, scale);

				// Arguments are column then row; getTileName writes the row first.
				String fileName = getTileName(xMin + x, 
						yMin + y);

				// use the cached tile if present, otherwise decode and cache it
				BitmapLoader loader = BitmapLoader.INSTANCE;
				// Tiles are looked up by file name in the BitmapLoader cache and decoded and
				// stored only on a miss.
				Bitmap nextTile = loader.getCached(fileName);
				if (nextTile == null) {
					nextTile = loader.decodeSampled(fileName, 0, 0);
					if (nextTile != null)
						loader.putCached(fileName, nextTile);
				}

				// A tile that fails to decode leaves that cell showing backgroundColor.
				if (nextTile != null)
					canvas.drawBitmap(nextTile, matrix, paint);
			}
		}
		
		// The dim layer goes over the tiles but under the overlays, so overlays stay undimmed.
		if (dimmed) {
			canvas.drawColor(dimColor);
		}
		
		if (overlays != null) {
			for (MapOverlay next : overlays) {
				next.draw(canvas);
			}
		}
	}
	
	// Implement OnGestureListener interface methods
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		// Velocities are negated because the content moves opposite to the scroll position. The
		// scroller clamps to 0..maxOffset.
		scroller.fling(scrollX, scrollY, (int) -velocityX, 
				(int) -velocityY, 0, maxOffsetX, 0, maxOffsetY);
		// Starts the ScrollHandler polling chain.
		scrollHandler.sendEmptyMessage(0);
		return true;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {}

	// Implement OnGestureListener interface methods
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, 
			float distanceX, float distanceY) {

		// Distances are in screen pixels. A finger moving left gives a positive distance and
		// raises scrollX.
		scrollX += scaleUp((int) distanceX);
		scrollY += scaleUp((int) distanceY);
		
		refreshView();
		if (listener != null)
			listener.onViewportChanged();
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Overlays get the tap first, in insertion order. The first one returning true consumes
		// it, and the listener is not told.
		if (overlays != null) {
			for (MapOverlay next : overlays) {
				// stop at the first overlay that returns true on touch
				if (next.onTouch(e))
					return true;
			}
		}

		if (listener != null) {
			Point pt = toTileCoordsScaled((int) e.getX(), 
					(int) e.getY());
			listener.onSingleTapAt(pt.x, pt.y);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	// END OnGestureListener methods
	
	public final int findMaxCachedZoom(boolean minify) {
		// minify zoom level, if needed, to fit within screen
		double powerFactor = 
				Math.min(log2(mapWidth * 1.0 / screenWidth), 
				log2(mapHeight * 1.0 / screenHeight));
		// minify always rounds down, so the whole map fits at maxZoom; otherwise the nearest level
		// is used.
		if (minify)
			powerFactor = Math.floor(powerFactor);
		else
			powerFactor = Math.rint(powerFactor);
		int result = Math.max(0, (int) powerFactor);
		int greatestFound = 0;
		File dir = new File(cacheDir);
		if (dir.exists()) {
			// find the cache level folder which is greatest,
			// and use this as the max level.
			String[] levels = dir.list();
			int attempt;
			for (String nextDir : levels) {
				if (nextDir.startsWith(tilePrefix)) {
					try {
						// Entries starting with tilePrefix are read as level folders whose number
						// follows the first underscore.
						attempt = Integer.parseInt(nextDir.split("_")[1]);
						if (attempt > greatestFound) {
							greatestFound = attempt;
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// A missing cache directory leaves greatestFound at 0, which limits maxZoom to 0.
		return Math.min(result, greatestFound);
	}
	
	public final double log2(double value) {
		return (Math.log(value) / Math.log(2));
	}

	public final Point toScreenCoords(int mapX, int mapY) {
		// absolute screen position
		int screenX = scaleDown((mapX - scrollX));
		int screenY = scaleDown((mapY - scrollY));
		
		return new Point(screenX, screenY);
	}
	
	public final int scaleDown(int val) {
		// We need to scale down first by 
		// the zoom level size, and then by 
		// the current scale.
		double result = val / Math.pow(2, zoom);
		return (int) (result * scale);
	}

	public final Point toMapCoords(int screenX, int screenY) {
		// the map coordinates for a given screen coordinate are the 
		// scaled screen position plus the scroll offset
		int mapX = scrollX + scaleUp(screenX);
		int mapY = scrollY + scaleUp(screenY);
		
		return new Point(mapX, mapY);
	}
	
	public final int scaleUp(int val) {
		// We need to scale up first by 
		// the zoom level, and then by 
		// the current scale.
		double result = val * Math.pow(2, zoom);
		return (int) (result / scale);
	}
	
	// file name of a tile: <cacheDir><tilePrefix>_<zoom>_<row>_<column><fileSuffix>
	public final String getTileName(int x, int y) {
		return cacheDir + tilePrefix 
				+ String.format(Locale.US, "_%1$d_%2$d_%3$d", zoom, y, x) + fileSuffix;
	}

	public void addOverlay(MapOverlay item) {
		// The list is created on first use. An item already in the list is not added or attached
		// again.
		if (overlays == null)
			overlays = new ArrayList<MapOverlay>();
		if (!overlays.contains(item)) {
			overlays.add(item);
			item.onAttach(this);
			refreshView();
		}
	}
	
	public final boolean clampToBounds() {
		// Returns false if any axis had to be moved back into bounds. scrollToCenter reads that as
		// "this point cannot be centered".
		boolean result = true;
		
		if (scrollX < 0) {
			scrollX = 0;
			result = false;
		}
		if (scrollX > maxOffsetX) {
			scrollX = maxOffsetX;
			result = false;
		}
		if (scrollY < 0) {
			scrollY = 0;
			result = false;
		}
		if (scrollY > maxOffsetY) {
			scrollY = maxOffsetY;
			result = false;
		}
		return result;
	}
	
	public final void scrollToCenter(int mapX, int mapY, boolean zoomIn) {
		// Places the map point at the view center before clamping.
		scrollX = mapX - scaleUp(viewWidth / 2);
		scrollY = mapY - scaleUp(viewHeight / 2);
		
		// If centering was clamped, it steps the scale up by 0.1 and retries recursively. At level
		// 0 it stops with the unclamped center, which the caller's refreshView then clamps.
		if (zoomIn && !clampToBounds()) {
			animateZoom(mapX, mapX, (this.scale + 0.1f));
			if (zoom == 0) {
				scrollX = mapX - scaleUp(viewWidth / 2);
				scrollY = mapY - scaleUp(viewHeight / 2);
				return;
			}
			scrollToCenter(mapX, mapY, zoomIn);
		}
	}
	
	public final void animateZoom(int focusX, int focusY, float targetScale) {
		// Below 1 it moves up a level, doubling the target; at 2 or above it moves down a level,
		// halving the target. The remainder becomes the scale. Example: zoom 3, scale 1.8, pinch
		// to 2.25 gives zoom 2, scale 1.125. The focus comes from the focusPoint and anchorPoint
		// fields through updateScrollBounds, so callers set those first.
		if (targetScale < 1f) {
			if (zoom == maxZoom) {
				scale = 1f;
				updateScrollBounds();
			} else {
				zoom += 1;
				updateScrollBounds();
				animateZoom(focusX, focusY, targetScale * 2);
			}
		} else if (targetScale >= 2f) {
			if (zoom == 0) {
				scale = 1f;
				updateScrollBounds();
			} else {
				zoom -= 1;
				updateScrollBounds();
				animateZoom(focusX, focusY, targetScale / 2);
			}
		} else {
			// Level 0 cannot magnify, so its scale is pinned to 1.
			if (zoom > 0) {
				scale = targetScale;
			} else {
				scale = 1f;
			}
			updateScrollBounds();
		}
		refreshView();
		if (listener != null)
			listener.onScaleChanged();
	}
	
	/* *
	 * Clamps the scroll position to the map bounds and redraws the view.
	 */
	public void refreshView() {
		clampToBounds();
		invalidate();
	}

	public void configure(int width, int height, String cacheDir,
			String tilePrefix, boolean useJpg, boolean minify, 
			int backgroundColor, TileMapListener mapListener) {
		
		// At low density all internal map sizes are half the full-resolution size.
		if (highDensity) {
			mapWidth = width;
			mapHeight = height;
		} else {
			mapWidth = width / 2;
			mapHeight = height / 2;
		}
		this.cacheDir = cacheDir;
		this.tilePrefix = tilePrefix;
		this.useJpg = useJpg;
		// The "@2x" suffix selects the 512-pixel tile set at high density.
		this.fileSuffix = (highDensity? "@2x" : "") + (this.useJpg ? ".jpg" : ".png");
		// Must follow the assignments above, because the search reads mapWidth, cacheDir and
		// tilePrefix.
		this.maxZoom = findMaxCachedZoom(minify);
		this.backgroundColor = backgroundColor;
		this.listener = mapListener;
		
		viewWidth = -7;	// resets initial view size
		viewHeight = -7;
		
		// Applies the size now if the view is already laid out; otherwise onSizeChanged applies it
		// later. This can send onMapLoaded twice.
		updateViewSize();
	}

	public float getScale() {
		return this.scale;
	}

	public int getZoom() {
		return this.zoom;
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		updateViewSize();
	}
	
	public final float pointerSpacing(MotionEvent event) {
		// Straight-line distance between the first two pointers, or 0 unless exactly two are down.
		if (event.getPointerCount() == 2) {
			float deltaX = event.getX(0) - event.getX(1);
			float deltaY = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
		}
		
		return 0;
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent androidEvent) {
		// While locked, the event goes to the plain View handling and the map ignores it.
		if (touchLocked) {
			return super.onTouchEvent(androidEvent);
		}

		// Dropping queued code-0 messages ends any running fling on the next touch.
		scrollHandler.removeMessages(0);
		scroller.forceFinished(scroller.isFinished());

		int pointerCount = androidEvent.getPointerCount();
		if (listener != null && pointerCount == 2) {
			listener.onMultiTouch(androidEvent);
		}
			
		switch (androidEvent.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// A new gesture starts in single-finger mode, and the detector sees the down so it can
			// report scrolls, flings and taps.
			touchMode = 1;
			if (listener != null) {
				Point pt = toTileCoordsScaled((int) androidEvent.getX(), 
						(int) androidEvent.getY());
				listener.onTouchDown(pt.x, pt.y);
			}
			detector.onTouchEvent(androidEvent);
			pinchDistance = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			touchMode = 3;
			// Becomes a pinch only with exactly two pointers more than 10 pixels apart.
			if (pointerSpacing(androidEvent) > 10f && pointerCount == 2) {
				touchMode = 2;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The count still includes the lifting pointer, so 3 means two remain and the pinch
			// restarts from a new baseline. A lone remaining finger does not resume dragging.
			if (pointerCount == 3) {
				touchMode = 2;
				pinchDistance = 0;
			} else {
				touchMode = 3;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == 1) {
				// handled by Gesture Detector
				detector.onTouchEvent(androidEvent);
				pinchDistance = 0;
			} else if (touchMode == 2) {	// pinch zoom
				float newDistance = pointerSpacing(androidEvent);
				// The baseline move fixes the midpoint as the anchor and the map point under it as
				// the focus, so the pinch zooms about the fingers.
				if (pinchDistance == 0) {
					// do nothing but reset distance values
					pinchDistance = newDistance;
					anchorPoint.x = (int) 
							(androidEvent.getX(0) + androidEvent.getX(1)) / 2;
					anchorPoint.y = (int) 
							(androidEvent.getY(0) + androidEvent.getY(1)) / 2;
					focusPoint = toMapCoords(anchorPoint.x, anchorPoint.y);
				} else {
					// Example: scale 1.8, fingers from 200 to 250 pixels apart gives delta 1.25
					// and scale 2.25, which animateZoom turns into one level down at scale 1.125.
					float deltaScale = (newDistance / pinchDistance);
					pinchDistance = newDistance;
					scale = scale * deltaScale;
					animateZoom(focusPoint.x, focusPoint.y, scale);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// Only single-finger gestures reach the detector's up event, so taps and flings never
			// come from multi-touch.
			if (touchMode == 1) {
				if (listener != null) {
					Point pt = toTileCoordsScaled((int) androidEvent.getX(), 
							(int) androidEvent.getY());
					listener.onTouchUp(pt.x, pt.y);
				}
				detector.onTouchEvent(androidEvent);
			}
			pinchDistance = 0;
			touchMode = 0;
			break;
		default:
			break;
		}
		
		// Always consumes the event so the view keeps getting the rest of the gesture.
		return true;
	}
}
