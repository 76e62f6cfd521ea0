/*
 * Lays items out in a scrollable row of vertical columns, putting each new item in the column
 * whose measured height is currently lowest. setWeight builds the columns and an optional footer
 * beneath them, and must run before items are added. An adapter attached with setAdapter then
 * fills the columns, and clicks go to one shared listener.
 */
package com.tc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.tc.TCUtil;

public class TCFallView extends TCScrollView {

	private OnTCFallItemClickListener onTCFallItemClickListener;
	private LinearLayout container;
	private LinearLayout columnContainer;
	private LinearLayout[] columns;
	private int[] columnHeights;

	public TCFallView(Context context) {
		super(context);
		init();
	}

	public TCFallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TCFallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.VERTICAL);
		addView(container);
		columnContainer = new LinearLayout(getContext());
		columnContainer.setOrientation(LinearLayout.HORIZONTAL);
		container.addView(columnContainer);
	}

	public void setWeight(int[] weight, View footer) {
		// Clearing the outer container drops any earlier footer; the column row is re-added so it
		// stays above the new one.
		container.removeAllViews();
		columnContainer.removeAllViews();
		container.addView(columnContainer);
		columns = new LinearLayout[weight.length];
		// Heights start at zero, so with weights {1, 2} the first item lands in column 0.
		columnHeights = new int[weight.length];
		for (int i = 0; i < weight.length; i++) {
			LinearLayout columnItemView = new LinearLayout(getContext());
			columnItemView.setOrientation(LinearLayout.VERTICAL);
			columns[i] = columnItemView;
			columnHeights[i] = 0;
			columnContainer.addView(columnItemView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, weight[i]));
		}
		if (footer != null) {
			container.addView(footer);
		}
	}

	public void addItem(View view, int index) {
		// An out-of-range index falls back to the shortest column. A direct add also updates
		// columnHeights, so later placement accounts for it.
		if (index > -1 && index < columns.length) {
			columns[index].addView(view);
			TCUtil.measureView(columns[index]);
			columnHeights[index] = columns[index].getMeasuredHeight();
		} else {
			addItem(view);
		}
	}

	public void clearAllItems() {
		if (columns != null) {
			for (int i = 0; i < columns.length; i++) {
				columns[i].removeAllViews();
				// Zeroing the heights makes placement restart from the first column after a
				// refresh.
				columnHeights[i] = 0;
			}
		}
	}

	public void setAdapter(TCBaseFallAdapter tcBaseFallAdapter) {
		// Null is ignored; otherwise the adapter is bound here and rebuilds every item at once.
		if (tcBaseFallAdapter != null) {
			tcBaseFallAdapter.setTCFallView(this);
			tcBaseFallAdapter.notifyDataSetChanged();
		}
	}

	public void setOnTCFallItemClickListener(
			OnTCFallItemClickListener onTCFallItemClickListener) {
		this.onTCFallItemClickListener = onTCFallItemClickListener;
		// Views already placed get the new listener too, since the adapter assigns it only when it
		// adds each view.
		if (columns != null) {
			for (LinearLayout column : columns) {
				if (column != null) {
					for (int i = 0; i < column.getChildCount(); i++) {
						column.getChildAt(i).setOnClickListener(
								onTCFallItemClickListener);
					}
				}
			}
		}
	}

	// 添加到当前最矮的一列
	void addItem(View view) {
		int minHeightIndex = 0;
		int minHeight = columnHeights[0];
		// Strict comparison keeps the earliest column on ties; heights {120, 80, 80} pick column
		// 1.
		for (int i = 0; i < columnHeights.length; i++) {
			if (columnHeights[i] < minHeight) {
				minHeight = columnHeights[i];
				minHeightIndex = i;
			}
		}
		columns[minHeightIndex].addView(view);
		// Re-measuring the whole column stores its real height, so later picks compare current
		// totals.
		TCUtil.measureView(columns[minHeightIndex]);
		columnHeights[minHeightIndex] = columns[minHeightIndex]
				.getMeasuredHeight();
	}

	OnTCFallItemClickListener getOnTCFallItemClickListener() {
		return onTCFallItemClickListener;
	}

}
