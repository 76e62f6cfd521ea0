/*
 * A composite map view that stacks three full-parent children: a tile map at the bottom, a
 * touch-highlight view that starts hidden, and an overlay layer on top. Most public methods pass
 * straight through to the tile map. Overlays are split by type: draw overlays are handed to the
 * tile map, while view overlays are kept in a list created on first use and are notified when they
 * are attached or detached. init registers this view as the tile map's listener, so move and zoom
 * events refresh every view overlay and reposition the highlight before reaching the optional
 * external listener. Plain addView/removeView calls from other classes land in the overlay layer
 * rather than in this layout.
 */
package com.tc.tilemap;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.Iterator;

public class TCTileMapView extends AbsoluteLayout implements TCTileMap.TCTileMapListener {
	private TCTileMap tcTileMap;
	private TCTileMapViewListener tcMapViewListener;
	/**
	 * Sits at the screen point of the stored map coordinates touchAreaX/touchAreaY and is shown or
	 * hidden only through the methods below.
	 */
	private View touchHighlightArea;
	/**
	 * Receives any child view added through addView(View) from outside this class, so such views
	 * draw above the map and the highlight.
	 */
	private AbsoluteLayout overlayLayout;
	/**
	 * Stays null until the first view overlay is added, so every reader checks for null first.
	 */
	private ArrayList<TCTileMapBaseViewOverlay> tcTileMapViewOverlays;

	public TCTileMapView(Context context) {
		this(context, null);
	}

	public TCTileMapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TCTileMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		tcTileMap = new TCTileMap(context);
		touchHighlightArea = new View(context);
		overlayLayout = new AbsoluteLayout(context);
		addView(tcTileMap, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));
		addView(touchHighlightArea);
		touchHighlightArea.setVisibility(View.GONE);
		addView(overlayLayout, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));
	}

	public void init(int mapWidth, int mapHeight, String tilePrefix, String tileRoot, boolean isTileJpgOrPng, boolean isStrictMode,
			int backgroundColor) {
		// Passing this as the listener is what connects the tile map's events to the on* callbacks
		// at the end of this class.
		tcTileMap.init(mapWidth, mapHeight, tileRoot, tilePrefix, isTileJpgOrPng, isStrictMode, backgroundColor, this);
	}

	/**
	 * 获取地图宽度(地图坐标系)
	 * 
	 * @return
	 */
	public int getMapWidth() {
		return tcTileMap.getMapWidth();
	}

	/**
	 * 获取地图高度(地图坐标系)
	 * 
	 * @return
	 */
	public int getMapHeight() {
		return tcTileMap.getMapHeight();
	}

	/**
	 * 监听地图操作回调
	 * 
	 * @param tcMapViewListener
	 */
	public void setTCTileMapViewListener(TCTileMapViewListener tcMapViewListener) {
		this.tcMapViewListener = tcMapViewListener;
	}

	/**
	 * 移除所有Overlays
	 */
	public void removeAllOverlays() {
		// Each overlay is taken out through the iterator before its callback runs, so it is
		// already gone from the list when notified; calling list.remove inside a for-each loop
		// would throw ConcurrentModificationException.
		if (tcTileMapViewOverlays != null) {
			Iterator<TCTileMapBaseViewOverlay> iterator = tcTileMapViewOverlays.iterator();
			while (iterator.hasNext()) {
				TCTileMapBaseViewOverlay tcTileMapBaseViewOverlay = iterator.next();
				iterator.remove();
				tcTileMapBaseViewOverlay.onRemoveFromTCTileMapView(TCTileMapView.this);
			}
		}
		// Draw overlays are held by the tile map, so clearing them is delegated to it.
		tcTileMap.removeAllOverlays();
	}

	/**
	 * 释放持有资源
	 */
	public void release() {
		// View overlays are detached first, so each one gets its removal callback while the tile
		// map is still live.
		removeAllOverlays();
		tcTileMap.release();
	}

	/**
	 * 缩小一级，缩放中心为地图中心
	 */
	public void zoomIn() {
		tcTileMap.zoomIn();
	}

	/**
	 * 缩小一级
	 * 
	 * @param zoomCenterX
	 *            缩放中心屏幕坐标x
	 * @param zoomCenterY
	 *            缩放中心屏幕坐标y
	 */
	public void zoomIn(int zoomCenterX, int zoomCenterY) {
		tcTileMap.zoomIn(zoomCenterX, zoomCenterY);
	}

	/**
	 * 放大一级，缩放中心为地图中心
	 */
	public void zoomOut() {
		tcTileMap.zoomOut();
	}

	/**
	 * 放大一级
	 * 
	 * @param zoomCenterX
	 *            缩放中心屏幕坐标x
	 * @param zoomCenterY
	 *            缩放中心屏幕坐标y
	 */
	public void zoomOut(int zoomCenterX, int zoomCenterY) {
		tcTileMap.zoomOut(zoomCenterX, zoomCenterY);
	}

	/**
	 * 设置到指定层级（值越小越缩放地图越小，推荐使用zoomIn/zoomOut/setSpan等方法进行操作）
	 * 
	 * @param level
	 */
	public void zoomTo(int level) {
		tcTileMap.zoomTo(level);
	}

	/**
	 * 返回当前的缩放层级
	 * 
	 * @return
	 */
	public int getCurrentZoomLevel() {
		return tcTileMap.getCurrentZoomLevel();
	}

	/**
	 * 返回当前的比例尺 地图上一定长度的量，乘以返回的倍数得到实际的长度
	 * 
	 * @return
	 */
	public float getCurrentScale() {
		return tcTileMap.getCurrentScale();
	}

	/**
	 * 返回最大的缩放层级
	 * 
	 * @return
	 */
	public int getMaxZoomLevel() {
		return tcTileMap.getMaxZoomLevel();
	}

	/**
	 * 地图比例尺下的距离(地图坐标系)转成像素（屏幕坐标系）(当前地图的比例尺)
	 * 
	 * @param mapDistance
	 * @return
	 */
	public int mapDistance2Screen(int mapDistance) {
		return tcTileMap.mapDistance2Screen(mapDistance);
	}

	/**
	 * 像素（屏幕坐标系）转成地图比例尺下的距离(地图坐标系)(当前地图的比例尺)
	 * 
	 * @param screenDistance
	 * @return
	 */
	public int screenDistance2Map(int screenDistance) {
		return tcTileMap.screenDistance2Map(screenDistance);
	}

	/**
	 * 屏幕坐标 --> 地图坐标
	 * 
	 * @param screenX
	 *            屏幕坐标x
	 * @param screenY
	 *            屏幕坐标y
	 * @return
	 */
	public Point screen2Map(int screenX, int screenY) {
		return tcTileMap.screen2Map(screenX, screenY);
	}

	/**
	 * 地图坐标 --> 屏幕坐标
	 * 
	 * @param mapX
	 *            地图坐标x
	 * @param mapY
	 *            地图坐标y
	 * @return
	 */
	public Point map2Screen(int mapX, int mapY) {
		return tcTileMap.map2Screen(mapX, mapY);
	}

	/**
	 * 设置地图中心
	 * 
	 * @param screenX
	 *            中心点屏幕坐标系x
	 * @param screenY
	 *            中心点屏幕坐标系y
	 * @param isCenterMode
	 *            true:屏幕坐标系下中心点在view中央;false:屏幕坐标以地图的左上角为坐标原点
	 */
	public void setCenter(int screenX, int screenY, boolean isCenterMode) {
		tcTileMap.setCenter(screenX, screenY, isCenterMode);
	}

	/**
	 * 设置显示范围
	 * 
	 * @param left
	 *            左
	 * @param top
	 *            上
	 * @param right
	 *            右
	 * @param bottom
	 *            下
	 */
	public void setSpan(int left, int top, int right, int bottom) {
		tcTileMap.setSpan(left, top, right, bottom);
	}

	/**
	 * 判断地图坐标是否在屏幕中
	 * 
	 * @param mapX
	 *            地图X
	 * @param mapY
	 *            地图Y
	 * @return true:地图坐标在屏幕上
	 */
	public boolean isMapPointInScreen(int mapX, int mapY) {
		return tcTileMap.isMapPointInScreen(mapX, mapY);
	}

	/**
	 * 高亮所有Overlay
	 */
	public void highlightOverlays() {
		tcTileMap.highlightOverlays();
	}

	/**
	 * 取消高亮所有Overlay
	 */
	public void disHighlightOverlays() {
		tcTileMap.disHighlightOverlays();
	}

	/**
	 * 判断是否高亮了所有Overlay
	 * 
	 * @return true:是
	 */
	public boolean isMapHighlightOverlays() {
		return tcTileMap.isMapHighlightOverlays();
	}

	/**
	 * 禁用地图触控（地图移动等操作）
	 */
	public void disableTouch() {
		tcTileMap.disableTouch();
	}

	/**
	 * 启用地图触控
	 */
	public void enableTouch() {
		tcTileMap.enableTouch();
	}

	/**
	 * 是否已经禁用触控
	 * 
	 * @return true:已禁用
	 */
	public boolean isDisableTouch() {
		return tcTileMap.isDisableTouch();
	}

	/**
	 * 添加Overlay
	 * 
	 * @param tcTileMapBaseOverlay
	 */
	public void addTCTileMapOverlay(TCTileMapBaseOverlay tcTileMapBaseOverlay) {
		// An overlay of neither type is silently ignored.
		if (tcTileMapBaseOverlay instanceof TCTileMapBaseDrawOverlay) {
			tcTileMap.addTCTileMapDrawOverlay((TCTileMapBaseDrawOverlay) tcTileMapBaseOverlay);
		} else if (tcTileMapBaseOverlay instanceof TCTileMapBaseViewOverlay) {
			if (tcTileMapViewOverlays == null) {
				tcTileMapViewOverlays = new ArrayList<TCTileMapBaseViewOverlay>();
			}
			// contains() uses equals, so adding the same overlay again skips both the add and the
			// onAdd2TCTileMapView call.
			if (!tcTileMapViewOverlays.contains(tcTileMapBaseOverlay)) {
				tcTileMapViewOverlays.add((TCTileMapBaseViewOverlay) tcTileMapBaseOverlay);
				((TCTileMapBaseViewOverlay) tcTileMapBaseOverlay).onAdd2TCTileMapView(TCTileMapView.this);
			}
		}
	}

	/**
	 * 移除Overlay
	 * 
	 * @param tcTileMapBaseOverlay
	 */
	public void removeTCTileMapOverlay(TCTileMapBaseOverlay tcTileMapBaseOverlay) {
		// For a view overlay, the removal callback runs only when remove() found it in the list;
		// an overlay that was never added causes no call.
		if (tcTileMapBaseOverlay instanceof TCTileMapBaseDrawOverlay) {
			tcTileMap.removeTCTileMapDrawOverlay((TCTileMapBaseDrawOverlay) tcTileMapBaseOverlay);
		} else if (tcTileMapViewOverlays != null && tcTileMapViewOverlays.remove(tcTileMapBaseOverlay)) {
			((TCTileMapBaseViewOverlay) tcTileMapBaseOverlay).onRemoveFromTCTileMapView(TCTileMapView.this);
		}
	}

	@Override
	public void addView(View child) {
		// Only calls whose immediate caller is this class, or its runtime subclass, reach this
		// layout; all others go into overlayLayout. Other overloads such as addView(View,
		// LayoutParams) are not overridden and always add here.
		if (isCalledBySelf()) {
			super.addView(child);
		} else {
			overlayLayout.addView(child);
		}
	}

	@Override
	public void removeView(View view) {
		if (isCalledBySelf()) {
			super.removeView(view);
		} else {
			overlayLayout.removeView(view);
		}
	}

	// 通过调用栈判断 addView/removeView 是否由本类自身发起
	private boolean isCalledBySelf() {
		// Frame 0 is this method, frame 1 is addView/removeView and frame 2 is their caller. The
		// check compares against this class and the runtime class name.
		StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
		// Index 2 holds only while this helper is called directly from addView or removeView;
		// calling it from anywhere else would inspect the wrong frame.
		String callerClassName = stackTraceElements[2].getClassName();
		return TCTileMapView.class.getName().equals(callerClassName)
				|| TCTileMapView.this.getClass().getName().equals(callerClassName);
	}

	/**
	 * 设置触摸地图时高亮点背景
	 * 
	 * @param resid
	 */
	public void setTouchHighlightAreaBackground(int resid) {
		touchHighlightArea.setBackgroundResource(resid);
	}

	/**
	 * 显示触摸地图时高亮点背景
	 */
	public void showTouchHighlightAreaBackground() {
		touchHighlightArea.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏触摸地图时高亮点背景
	 */
	public void dismissTouchHighlightAreaBackground() {
		touchHighlightArea.setVisibility(View.GONE);
	}

	/**
	 * 更新触摸地图时高亮区域
	 * 
	 * @param x
	 *            地图X
	 * @param y
	 *            地图Y
	 * @param width
	 *            高亮宽度
	 * @param height
	 *            高亮高度
	 */
	public void updateTouchAreaLayout(int x, int y, int width, int height) {
		// Map coordinates are stored rather than screen ones, so onMapMove can convert them again
		// after the map pans.
		touchAreaX = x;
		touchAreaY = y;
		updateTouchAreaLayout(width, height);
	}

	private int touchAreaX, touchAreaY;

	/**
	 * The cast relies on the default AbsoluteLayout params from the constructor. For example,
	 * updateTouchAreaLayout(100, 200, 40, 40) stores map point (100, 200), places the highlight's
	 * top-left at map2Screen(100, 200) and sizes it to 40x40. Until the public overload is called,
	 * the stored point is map (0, 0).
	 */
	private void updateTouchAreaLayout(int width, int height) {
		AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) touchHighlightArea.getLayoutParams();
		Point point = map2Screen(touchAreaX, touchAreaY);
		layoutParams.x = point.x;
		layoutParams.y = point.y;
		// 0 表示保持原有尺寸
		if (width != 0) {
			layoutParams.width = width;
		}
		if (height != 0) {
			layoutParams.height = height;
		}
		// Changing the params fields alone does not move the view; requestLayout makes the new x,
		// y and size take effect.
		touchHighlightArea.requestLayout();
	}

	/**
	 * The tile map's events reach these methods through the matching on* callbacks below, each
	 * guarded by a null check on the listener.
	 */
	public interface TCTileMapViewListener {
		public void onClick(int x, int y);

		public void onDoubleClick(int x, int y);

		public void onSingleTouchDown(int x, int y);

		public void onZoom();

		public void onMapMove();

		public void onMapLoaded();
	}

	@Override
	public void onMapLoaded() {
		if (tcMapViewListener != null) {
			tcMapViewListener.onMapLoaded();
		}
	}

	@Override
	public void onMapMove() {
		// The order is: overlays refresh, then the highlight moves, then the external listener
		// runs, so the listener sees overlays already at their new positions.
		if (tcTileMapViewOverlays != null) {
			for (TCTileMapBaseViewOverlay tcTileMapOverlay : tcTileMapViewOverlays) {
				tcTileMapOverlay.refresh(TCTileMapView.this);
			}
		}
		if (touchHighlightArea.getVisibility() == View.VISIBLE) {
			// Passing 0, 0 keeps the current size and recomputes only the screen position of the
			// stored map point.
			updateTouchAreaLayout(0, 0); // 移动时调整
		}
		if (tcMapViewListener != null) {
			tcMapViewListener.onMapMove();
		}
	}

	@Override
	public void onMapZoom() {
		// Unlike onMapMove, a zoom does not reposition the touch highlight; it only refreshes
		// overlays and notifies the listener.
		if (tcTileMapViewOverlays != null) {
			for (TCTileMapBaseViewOverlay tcTileMapOverlay : tcTileMapViewOverlays) {
				tcTileMapOverlay.refresh(TCTileMapView.this);
			}
		}
		if (tcMapViewListener != null) {
			tcMapViewListener.onZoom();
		}
	}

	@Override
	public void onMapPointSingleTouchDown(int x, int y) {
		if (tcMapViewListener != null) {
			tcMapViewListener.onSingleTouchDown(x, y);
		}
	}

	@Override
	public void onMapPointSingleTouchUp(int x, int y) {
		// A touch-up only hides the highlight and does not reach the external listener; clicks
		// come separately through onMapPointClick.
		dismissTouchHighlightAreaBackground();
	}

	@Override
	public void onMapPointTwoPointTouch(MotionEvent event) {
		// A second finger hides the highlight; the event itself is not forwarded.
		dismissTouchHighlightAreaBackground();
	}

	@Override
	public void onMapPointClick(int x, int y) {
		if (tcMapViewListener != null) {
			tcMapViewListener.onClick(x, y);
		}
	}

	@Override
	public void onMapPointDoubleClick(int x, int y) {
		if (tcMapViewListener != null) {
			tcMapViewListener.onDoubleClick(x, y);
		}
	}
}
