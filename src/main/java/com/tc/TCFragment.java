/*
 * Base fragment that fires an init listener once, at its first start, and keeps a backup reference
 * to its host activity. It forwards activity results to the app's QQ client. It also offers
 * helpers for an action bar, list-row backgrounds, and picking pictures from the camera or the
 * gallery.
 */
package com.tc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.io.File;

public class TCFragment extends Fragment {

	private Activity mActivity;

	private TCStatusListener onInitListener;

	private boolean inited;

	private TCActionBar tcActionbar;

	public void setOnInitListener(TCStatusListener onInitListener) {
		this.onInitListener = onInitListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		inited = false;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The listener gets this fragment as its payload. inited is set after the first onStart
		// even when no listener was set, so a listener added later never fires.
		if (!inited && onInitListener != null) {
			onInitListener.onTCStatus(true, this);
		}
		inited = true;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}

	/**
	 * Prefers the live getActivity() and falls back to the activity saved in onAttach, which
	 * onDetach clears. The cast requires the host to be a TCActivity.
	 */
	protected TCActivity getHostActivity() {
		if (getActivity() != null) {
			mActivity = getActivity();
		}
		return (TCActivity) mActivity;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// getTCQQ creates the client on its first call, so this check can also create it.
		if (getHostActivity().tcApplication.getTCQQ() != null) {
			getHostActivity().tcApplication.getTCQQ().onActivityResult(requestCode, resultCode, data);
		}
	}

	protected void initTCActionbarFromView(View v) {
		tcActionbar = new TCActionBar(this, v);
	}

	public TCActionBar getTCActionBar() {
		if (tcActionbar == null) {
			tcActionbar = new TCActionBar(this, null);
		}
		return tcActionbar;
	}

	protected void setSimpleListviewlayoutBackgroundResource(View convertView, int resId) {
		convertView.findViewById(R.id.tc_simple_listview_layout).setBackgroundResource(resId);
	}

	protected void setSimpleListviewlayoutBackgroundColor(View convertView, int color) {
		convertView.findViewById(R.id.tc_simple_listview_layout).setBackgroundColor(color);
	}

	protected void getPicFromCamera(String picPath, int requestCode) {
		File file = new File(picPath);
		// Creates the parent directory first so the camera app has a place to write picPath. The
		// result comes back through onActivityResult with requestCode.
		TCUtil.mkDir(file.getParent());
		startActivityForResult(
				new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(picPath))), requestCode);
	}

	protected void getPicFromLib(int requestCode) {
		startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), requestCode);// 相册
	}
}
