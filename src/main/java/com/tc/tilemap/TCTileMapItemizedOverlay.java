/*
 * Keeps a list of map markers, draws each visible marker whose map point is on screen as its
 * bitmap, and reports taps on them. The list passed in is stored by reference, so the caller's
 * list and this overlay share it. The overlay draws, redraws and hit-tests only while attached to
 * a TCTileMap through onAdd2TCTileMap, and each list change calls refresh to redraw the map.
 * Hit-testing uses the screen rectangle each item cached during the last draw, so a tap only finds
 * items drawn before it.
 */
package com.tc.tilemap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 矢量图层
 */
public class TCTileMapItemizedOverlay<Item extends TCTileMapOverlayItem>
		extends TCTileMapBaseDrawOverlay {
	private TCTileMap tcTileMap;
	private ArrayList<Item> tcTileMapOverlayItems;
	private Paint paint;

	/**
	 * 带标参的构造方法
	 */
	public TCTileMapItemizedOverlay(ArrayList<Item> tcTileMapOverlayItems) {
		this.tcTileMapOverlayItems = tcTileMapOverlayItems;
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	public int size() {
		return tcTileMapOverlayItems == null ? 0 : tcTileMapOverlayItems.size();
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	public void refresh() {
		if (tcTileMap != null)
			tcTileMap.draw();
	}

	/**
	 * 添加 TCTileMapOverlayItem 到矢量图层中
	 */
	public void addTCTileMapOverlayItem(Item tcTileMapOverlayItem) {
		if (this.tcTileMapOverlayItems == null)
			tcTileMapOverlayItems = new ArrayList<Item>();
		tcTileMapOverlayItems.add(tcTileMapOverlayItem);
		refresh();
	}

	/**
	 * 添加一组 TCTileMapOverlayItem 到矢量图层中
	 */
	public void addTCTileMapOverlayItems(ArrayList<Item> addtileMapOverlayItems) {
		if (this.tcTileMapOverlayItems == null)
			this.tcTileMapOverlayItems = new ArrayList<Item>();
		this.tcTileMapOverlayItems.addAll(addtileMapOverlayItems);
		refresh();
	}

	/**
	 * 获取列表项目
	 */
	public Item getTCTileMapOverlayItem(int i) {
		return tcTileMapOverlayItems != null ? tcTileMapOverlayItems.get(i)
				: null;
	}

	/**
	 * 删除列表项目
	 */
	public void removeTCTileMapOverlayItem(int i) {
		if (this.tcTileMapOverlayItems != null) {
			// Index-based removal throws IndexOutOfBoundsException for an index outside
			// 0..size()-1.
			this.tcTileMapOverlayItems.remove(i);
			refresh();
		}
	}

	/**
	 * 删除列表项目
	 */
	public void removeTCTileMapOverlayItem(
			TCTileMapOverlayItem tcTileMapOverlayItem) {
		if (tcTileMapOverlayItem != null && this.tcTileMapOverlayItems != null) {
			// Removes the first item equal to the argument. An item not in the list leaves the
			// list unchanged but still triggers a redraw.
			this.tcTileMapOverlayItems.remove(tcTileMapOverlayItem);
			refresh();
		}
	}

	/**
	 * @return 迭代器
	 */
	public Iterator<Item> iterator() {
		return tcTileMapOverlayItems != null ? tcTileMapOverlayItems.iterator()
				: null;
	}

	/**
	 * 清空列表内容
	 */
	public void clear() {
		if (tcTileMapOverlayItems != null) {
			tcTileMapOverlayItems.clear();
			refresh();
		}
		System.gc();
		System.runFinalization();
	}

	/**
	 * 点击
	 */
	@Override
	boolean onClick(MotionEvent e) {
		int tapScreenX = (int) e.getX();
		int tapScreenY = (int) e.getY();
		if (tcTileMapOverlayItems != null) {
			// Items are checked in list order and the first hit wins, so when markers overlap the
			// earlier item gets onItemTap.
			for (int i = 0; i < tcTileMapOverlayItems.size(); i++) {
				TCTileMapOverlayItem tcTileMapOverlayItem = tcTileMapOverlayItems
						.get(i);
				Point point = tcTileMapOverlayItem.getPoint();
				if (tcTileMapOverlayItem.isVisible()
						&& this.tcTileMap != null
						&& this.tcTileMap.isMapPointInScreen(point.x, point.y)
						&& tcTileMapOverlayItem
								.isInOverlayItem(tapScreenX, tapScreenY)) {
					onItemTap(i);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 点击系统
	 */
	protected void onItemTap(int i) {
	}

	@Override
	protected void onRemoveFromTCTileMap(TCTileMap tcTileMap) {
		// Clearing also empties the caller's shared list. It runs before the map reference is
		// dropped, so its refresh still redraws the map.
		clear();
		this.tcTileMap = null;
	}

	@Override
	protected void onAdd2TCTileMap(TCTileMap tcTileMap) {
		this.tcTileMap = tcTileMap;
	}

	@Override
	protected void draw(Canvas canvas) {
		if (this.tcTileMap != null && this.tcTileMapOverlayItems != null) {
			for (Item tcTileMapOverlayItem : this.tcTileMapOverlayItems) {
				Point point = tcTileMapOverlayItem.getPoint();
				if (tcTileMapOverlayItem.isVisible()
						&& this.tcTileMap.isMapPointInScreen(point.x, point.y)) {
					canvas.drawBitmap(tcTileMapOverlayItem.getDrawer(), null,
							tcTileMapOverlayItem.getScreenRect(tcTileMap, true),
							this.paint);
				} else {
					// With needBitmap false the cached rectangle keeps its old values, but the
					// call still runs the item's lazy offset setup.
					tcTileMapOverlayItem.getScreenRect(tcTileMap, false);
				}
			}
		}
	}
}
