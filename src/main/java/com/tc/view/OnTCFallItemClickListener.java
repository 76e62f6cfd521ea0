/*
 * Turns a view click into a position callback by reading the index stored under the tag key.
 */
package com.tc.view;

import android.view.View;

public abstract class OnTCFallItemClickListener implements View.OnClickListener {

	static final int KEY_TCFALL_POSITION = -7;

	@Override
	public void onClick(View v) {
		onTCFallItemClick((Integer) v.getTag(KEY_TCFALL_POSITION));
	}

	protected abstract void onTCFallItemClick(int position);

}
