/*
 * Keeps a locally cached XML update manifest, parses it into a list of release entries, and offers
 * the newest entry when its version code is higher than the running app's. update downloads a
 * fresh manifest on the shared thread pool, replaces the local file, parses it again on the main
 * thread and reports to a listener. getUpdateDialog turns the pending entry into a prompt whose
 * positive button opens the entry's URL. The constructor parses any file already on disk, so the
 * list can be filled before any download.
 */
package com.tc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Xml;

import com.tc.net.TCNetUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TCAppUpdate {

	/**
	 * Filled in document order by parse; only the last entry is compared with the installed
	 * version.
	 */
	public ArrayList<TCAppUpdateElement> updateElements;

	private String updateUrl;

	private String updateLocalPath;

	public TCAppUpdate(String updateUrl, String updateLocalPath) {
		this.updateUrl = updateUrl;
		this.updateLocalPath = updateLocalPath;
		updateElements = new ArrayList<TCAppUpdateElement>();
		parse();
	}

	public void update(final TCStatusListener statusListener) {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				InputStream is = TCNetUtil.httpGet2InputStream(updateUrl, null, false);
				if (is != null) {
					// The download goes to a "_temp" sibling first, and the old file is deleted
					// only after the copy returns; the temp file then takes the real name.
					TCUtil.inputStream2File(is, updateLocalPath + "_temp");
					TCUtil.deleteFile(updateLocalPath);
					TCUtil.renameFile(updateLocalPath + "_temp", updateLocalPath);
					return true;
				} else {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// The manifest is parsed again only after a successful download. On failure the
				// listener still gets getUpdateInfo() from the list parsed earlier, which may be
				// null.
				if (result) {
					parse();
				}
				if (statusListener != null) {
					statusListener.onTCStatus(result, getUpdateInfo());
				}
			}

		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}

	/**
	 * Returns null when the list is empty or the last entry's code is not strictly greater. For
	 * example, entries with codes 5 and then 7 give null against installed 7, and give the second
	 * entry against installed 6.
	 */
	public TCAppUpdateElement getUpdateInfo() {
		if (!updateElements.isEmpty()) {
			TCAppUpdateElement tcAppUpdateElement = updateElements.get(updateElements.size() - 1);
			if (tcAppUpdateElement.appVersionCode > TCApplication.appVersionCode) {
				return tcAppUpdateElement;
			}
		}
		return null;
	}

	public Dialog getUpdateDialog(final Activity activity) {
		final TCAppUpdateElement updateElement = getUpdateInfo();
		Dialog dialog = null;
		if (updateElement != null) {
			AlertDialog.Builder b = new AlertDialog.Builder(activity);
			b.setTitle("发现新版本程序");
			b.setMessage("发现新版本" + updateElement.appVersionName + "\n");
			if (!updateElement.appUpdateInfos.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				sb.append("更新内容：\n\n");
				for (int i = 0; i < updateElement.appUpdateInfos.size(); i++) {
					sb.append(String.valueOf(i + 1) + "、" + updateElement.appUpdateInfos.get(i) + "\n\n");
				}
				// When the entry has notes, this replaces the version-name message with a numbered
				// list: two notes give "1、…" and "2、…", each followed by a blank line.
				b.setMessage(sb);
			}
			b.setNegativeButton(android.R.string.cancel, null);
			b.setPositiveButton("前往下载", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateElement.url)));
				}
			});
			// Stays null when no newer version exists, so callers must check before showing it.
			dialog = b.create();
		}
		return dialog;
	}

	/**
	 * Each "key" tag starts a new entry and stores its text as the version name. Later "version",
	 * "url" and "string" tags fill that current entry until the next "key". If the file cannot be
	 * opened, the previous list is kept, because clear runs only after the open succeeds. Parse or
	 * I/O errors are printed and leave a partly built list.
	 */
	private void parse() {
		InputStream inStream = null;
		try {
			inStream = new FileInputStream(updateLocalPath);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inStream, "UTF-8");
			updateElements.clear();
			TCAppUpdateElement currentElement = null;
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (parser.getEventType()) {
				case XmlPullParser.START_TAG:
					if ("key".equals(parser.getName())) {
						currentElement = new TCAppUpdateElement();
						updateElements.add(currentElement);
						currentElement.appVersionName = parser.nextText();
					} else if ("version".equals(parser.getName())) {
						currentElement.appVersionCode = Integer.parseInt(parser.nextText());
					} else if ("url".equals(parser.getName())) {
						currentElement.url = parser.nextText();
					} else if ("string".equals(parser.getName())) {
						currentElement.appUpdateInfos.add(parser.nextText());
					}
					break;
				}
				// nextText leaves the parser on the END_TAG, so this step moves past it whether or
				// not a tag was read.
				parser.next();
			}
			inStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			TCUtil.closeQuietly(inStream);
		}
	}

	public class TCAppUpdateElement {
		public String appVersionName = null;

		/**
		 * Package-private. It stays 0 when no "version" tag follows the key, so such an entry
		 * never counts as newer than a non-negative installed code.
		 */
		int appVersionCode = 0;

		public String url;

		public ArrayList<String> appUpdateInfos = new ArrayList<String>();
	}
}
