/*
 * Places a popup view over a TCTileMapView at a map point and keeps it there as the map moves.
 * refresh converts the map point to screen coordinates, adds an offset set lazily by the
 * subclass's initOffset, and writes the result into the view's AbsoluteLayout parameters, so the
 * map view must give its children that layout type. showPopView stores the point, positions and
 * animates the view, zooms in until centering the popup stays inside the map, and then centers the
 * map slightly above the point.
 */
package com.tc.tilemap;

import android.graphics.Point;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;

import com.tc.TCUtil;

/**
 * 带视图泡泡
 */
public abstract class TCTileMapPopViewOverlay extends TCTileMapBaseViewOverlay{
	/**
	 * Marks an offset, width or height as not given. onAdd2TCTileMapView applies only widths and
	 * heights that are positive and not equal to this marker.
	 */
	private static final int INVALID_OFFSET = 0xffff;
	private View popView;
	private int x;
	private int y;
	private int offsetX;
	private int offsetY;
	private int width;
	private int height;
	// 动画
	private Animation showAnimation;
	private Animation dismissAnimation;
	// 标签
	private Object tag;
	
	public TCTileMapPopViewOverlay(View popView) {
		this.popView = popView;
		offsetX = INVALID_OFFSET;
		offsetY = INVALID_OFFSET;
		width = INVALID_OFFSET;
		height = INVALID_OFFSET;
	}
	
	public TCTileMapPopViewOverlay(View popView, int width, int height) {
		this.popView = popView;
		offsetX = INVALID_OFFSET;
		offsetY = INVALID_OFFSET;
		this.width = width;
		this.height = height;
	}
	
	public void setOffset(int offsetX, int offsetY){
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public void setShowAnimation(Animation showAnimation){
			this.showAnimation = showAnimation;
	}
	
	public void setDismissAnimation(Animation dismissAnimation){
		this.dismissAnimation = dismissAnimation;
	}
	
	public void showPopView(TCTileMapView tcTileMapView, int x, int y){
		this.x = x;
		this.y = y;
		popView.setVisibility(View.VISIBLE);
		refresh(tcTileMapView);
		if(showAnimation != null)
			popView.startAnimation(showAnimation);
		
		// 地图尺寸
		int mapViewWidth = tcTileMapView.getWidth();
		int mapViewHeight = tcTileMapView.getHeight();
		// 泡泡尺寸
		int popViewWidth = popView.getMeasuredWidth();
		int popViewHeight = popView.getMeasuredHeight();
		// 保证泡泡完全显示在屏幕上
		int popViewShouldBeX = mapViewWidth/2 - popViewWidth/2;
		int popViewShouldBeY = mapViewHeight/2 - popViewHeight/2;
		boolean isPopViewInScreen;
		do {
			isPopViewInScreen = false;
			// 泡泡坐标
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) popView.getLayoutParams();
			int popViewCurrentX = layoutParams.x;
			int popViewCurrentY = layoutParams.y;
			int offsetX = popViewShouldBeX - popViewCurrentX;
			int offsetY = popViewShouldBeY - popViewCurrentY;
			// 保证泡泡完全显示在屏幕上
			Point pointLeftWillBeOnMap = tcTileMapView.screen2Map(0-offsetX , 0-offsetY);
			if(pointLeftWillBeOnMap.x >= 0 && pointLeftWillBeOnMap.y >= 0 && 
					pointLeftWillBeOnMap.x < tcTileMapView.getMapWidth() - tcTileMapView.screenDistance2Map(mapViewWidth) && 
					pointLeftWillBeOnMap.y < tcTileMapView.getMapHeight() - tcTileMapView.screenDistance2Map(mapViewHeight))
				isPopViewInScreen = true;
			if(!isPopViewInScreen)
				tcTileMapView.zoomIn();
		} while (!isPopViewInScreen && tcTileMapView.getCurrentZoomLevel() > 0);
		int centerX = x;
		// Moves the center up by half the popup height in map units, so the point appears below
		// the middle of the view.
		int centerY = y - tcTileMapView.screenDistance2Map(getHeight() / 2);
		tcTileMapView.setCenter(centerX, centerY, false);
	}
	
	public void hidePopView() {
		popView.setVisibility(View.GONE);
		if(dismissAnimation != null)
			popView.startAnimation(dismissAnimation);
	}
	
	
	/**
	 * @return 标签
	 */
	public Object getTag(){
		return tag;
	}
	
	/**
	 * 设置标签
	 */
	public void setTag(Object tag){
		this.tag = tag;
	}
	
	@Override
	public void onAdd2TCTileMapView(TCTileMapView tcTileMapView) {
		tcTileMapView.addView(popView);
		if(width != INVALID_OFFSET && width > 0)
			popView.getLayoutParams().width = width;
		if(height != INVALID_OFFSET && height > 0)
			popView.getLayoutParams().height = height;
		popView.requestLayout();
	}
	
	@Override
	public void refresh(TCTileMapView tcTileMapView) {
		if(popView.getVisibility() != View.GONE){
			Point point = tcTileMapView.map2Screen(x, y);
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) popView.getLayoutParams();
			// Only offsetX is checked, and the view is measured before initOffset runs.
			if(offsetX == INVALID_OFFSET){
				TCUtil.measureView(popView);
				initOffset();
			}
			layoutParams.x = point.x + offsetX;
			layoutParams.y = point.y + offsetY;
			popView.requestLayout();
		}
	}
	
	/**
	 * @return 图层宽度
	 */
	public int getWidth(){
		TCUtil.measureView(popView);
		return popView.getMeasuredWidth();
	}
	
	/**
	 * @return 图层高度
	 */
	public int getHeight(){
		TCUtil.measureView(popView);
		return popView.getMeasuredHeight();
	}
	
	/**
	 * @return 泡泡可视状态
	 */
	public int getVisibility(){
		return popView.getVisibility();
	}

	@Override
	public void onRemoveFromTCTileMapView(TCTileMapView tcTileMapView) {
		tcTileMapView.removeView(popView);
		// After this, popView is null, so showPopView, refresh and the size getters throw
		// NullPointerException if called.
		popView = null;
		System.gc();
		System.runFinalization();
	}
	
	protected abstract void initOffset ();
}
