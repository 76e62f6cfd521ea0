/*
 * Feeds a subclass's views into a fall view in steps: each call appends only positions not yet
 * added, tagging each with its index and the view's click listener. A full refresh clears the
 * columns first and restarts from position zero.
 */
package com.tc.view;

import android.view.View;

public abstract class TCBaseFallAdapter {

	private int lastAddIndex;
	private TCFallView fallView;

	public TCBaseFallAdapter() {
		lastAddIndex = 0;
	}

	// 重新设置Item并notifyDataSetAdded
	public void notifyDataSetChanged() {
		if (fallView != null) {
			fallView.clearAllItems();
		}
		lastAddIndex = 0;
		notifyDataSetAdded();
	}

	// 添加新的Item
	public void notifyDataSetAdded() {
		if (fallView != null) {
			for (int i = lastAddIndex; i < getCount(); i++) {
				View itemView = getView(i);
				itemView.setTag(OnTCFallItemClickListener.KEY_TCFALL_POSITION,
						Integer.valueOf(i));
				itemView.setOnClickListener(fallView
						.getOnTCFallItemClickListener());
				fallView.addItem(itemView);
			}
			// Remembers the count so the next append starts just after the last added position.
			lastAddIndex = getCount();
		} else {
			System.err.println(TCBaseFallAdapter.class.getSimpleName()
					+ "TCFallView is null!!!");
		}
	}

	// 返回条目数，内部使用
	public abstract int getCount();

	// 返回条目，内部使用
	public abstract View getView(int position);

	void setTCFallView(TCFallView tcFallView) {
		this.fallView = tcFallView;
	}

}
