/*
 * Base for one map marker: a map point plus a bitmap and offset that subclasses supply. Unless the
 * offset is set beforehand, it is set up through initOffset on first use. getScreenRect caches the
 * marker's screen rectangle for later tap tests.
 */
package com.tc.tilemap;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

/**
 *   图层项目
 */
public abstract class TCTileMapOverlayItem {
	/**
	 * Marks an offset as not yet set. An offset explicitly set to this value is also treated as
	 * unset, so initOffset runs again.
	 */
	private static final int INVALID_OFFSET = 0xffff;
	private Point point;
	private int offsetX;
	private int offsetY;
	private Rect screenRect;
	private boolean isVisible;
	
	/**
	 * 带标参的构造方法
	 */
	public TCTileMapOverlayItem(Point point){
		this.point = point;
		offsetX = INVALID_OFFSET;
		offsetY = INVALID_OFFSET;
		isVisible = true;
	}
	
	public Point getPoint () {
		return point;
	}
	
	/**
	 * @return 覆盖物宽度
	 */
	public int getWidth () {
		Bitmap bitmap = getDrawer();
		return bitmap != null ? bitmap.getWidth() : 0;
	}
	
	/**
	 * @return 覆盖物高度
	 */
	public int getHeight () {
		Bitmap bitmap = getDrawer();
		return bitmap != null ? bitmap.getHeight() : 0;
	}
	
	public void setOffsetX(int offsetX){
		this.offsetX = offsetX;
	}
	
	public void setOffsetY(int offsetY){
		this.offsetY = offsetY;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	
	/**
	 * @return 是否可视
	 */
	public boolean isVisible(){
		return isVisible;
	}
	
	Rect getScreenRect(TCTileMap tcTileMap, boolean needBitmap){
		// For example, a screen point (100, 50) with offset (-16, -32) and a 32x32 bitmap gives
		// the rectangle (84, 18, 116, 50). One Rect is reused, so the returned object changes on
		// every call.
		Point screen =  tcTileMap.map2Screen(point.x, point.y);
		screen.x+=getOffsetX();
		screen.y+=getOffsetY();
		if(screenRect == null)
			screenRect = new Rect();
		if (needBitmap) {
			Bitmap bitmap = getDrawer();
			if (bitmap != null) {
				screenRect.left = screen.x;
				screenRect.top = screen.y;
				screenRect.right = screen.x + bitmap.getWidth();
				screenRect.bottom = screen.y + bitmap.getHeight();
			}
		}
		return screenRect;
	}
	
	boolean isInOverlayItem(int x, int y){
		return screenRect == null ? false : screenRect.contains(x, y);
	}
	
	int getOffsetX () {
		if (offsetX == INVALID_OFFSET)
			initOffset();
		return offsetX;
	}
	
	int getOffsetY () {
		if (offsetY == INVALID_OFFSET)
			initOffset();
		return offsetY;
	}
	
	protected abstract Bitmap getDrawer ();
	
	protected abstract void initOffset ();
}
