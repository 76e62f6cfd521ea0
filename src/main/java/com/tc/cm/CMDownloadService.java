/*
 * Keeps an ordered map from metro id to CMDownloadData, built from a local metrolist_ file whose
 * name carries the list's timestamp. reloadData parses that file, updating or creating one entry
 * per item and deleting entries whose id is no longer listed. updateList posts the downloaded
 * metros and their versions to the server with the current timestamp. If the reply is OK with a
 * newer timestamp, it replaces the local list file; reloadData then runs on the main thread and
 * the listener is told. onCreate must run first, since it creates the map and the formatter the
 * other methods use.
 */
package com.tc.cm;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Xml;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.download.TCDownloadData;
import com.tc.download.TCDownloadService;
import com.tc.net.TCNetUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CMDownloadService extends TCDownloadService {

	/**
	 * updateList appends the local list timestamp to this path.
	 */
	public static final String CM_LIST = "https://metro.example/restsvcs/metrolist/timestamp/";
	public static final String CM_UPDATE = "https://metro.example/restsvcs/metroguideupdate";
	public static final String CM_DOWNLOAD = "https://metro.example/restsvcs/metroguidedown";
	private static final String CM_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Created in onCreate with the yyyy-MM-dd pattern and the default locale.
	 */
	private SimpleDateFormat simpleDateFormat;

	@Override
	public void onCreate() {
		super.onCreate();
		downloadDataHashMap = new LinkedHashMap<Integer, TCDownloadData>();
		simpleDateFormat = new SimpleDateFormat(CM_DATE_FORMAT);
		reloadData();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		reloadData();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Takes seconds since the epoch; multiplying by 1000L in long arithmetic avoids int overflow,
	 * e.g. 1500000000 becomes 1500000000000 ms.
	 */
	public String getFormattedDate(int timestamp) {
		return simpleDateFormat.format(new Date(timestamp * 1000L));
	}

	/**
	 * Reloads the metro list from the local file and syncs the download data with it.
	 */
	private void reloadData() {
		// Does nothing when storage is unavailable, leaving the map as it was.
		if (tcApplication.isStorageAvailable()) {
			// The name returned by initDefaultList is joined to appFileRoot to form the list path.
			String metroListPath = CMApplication.appFileRoot + TCUtil.initDefaultList(getAssets(), "metrolist_", CMApplication.appFileRoot);// init default list
			InputStream inputStream = null;
			try {
				inputStream = new FileInputStream(metroListPath);
				if (inputStream != null) {
					XmlPullParser xmlPullParser = Xml.newPullParser();
					// These values carry over between items, so a field missing from an item keeps
					// the previous item's value; businessEntrance starts at 2 and isMainland at
					// true.
					int id = 0, lastupdate = 0, businessEntrance = 2;
					String name = null, publishNote = null, areaCode = null, fullDownload = null, incrementalDownload = null;
					boolean mainPage = false, isMainland = true;
					long filesize = 0, incrementalFilesize = 0;
					int orderIndex = 0;

					// Every id seen in this pass, used afterwards to prune entries no longer in
					// the file.
					ArrayList<Integer> metroIds = new ArrayList<Integer>();

					xmlPullParser.setInput(inputStream, "UTF-8");
					// nextText leaves the parser on the element's END_TAG, and the next() at the
					// end of the loop steps past it.
					while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
						switch (xmlPullParser.getEventType()) {
						case XmlPullParser.START_TAG:
							if ("id".equals(xmlPullParser.getName())) {
								id = Integer.parseInt(xmlPullParser.nextText());
								metroIds.add(id);
							} else if ("name".equals(xmlPullParser.getName())) {
								name = xmlPullParser.nextText();
							} else if ("lastupdate".equals(xmlPullParser.getName())) {
								lastupdate = Integer.parseInt(xmlPullParser.nextText());
							} else if ("publishNote".equals(xmlPullParser.getName())) {
								publishNote = xmlPullParser.nextText();
							} else if ("mainPage".equals(xmlPullParser.getName())) {
								try {
									// Only the number 1 means true; other numbers give false, and
									// non-numeric text also falls back to false.
									mainPage = Integer.parseInt(xmlPullParser.nextText()) == 1;
								} catch (NumberFormatException e) {
									mainPage = false;
								}
							} else if ("businessEntrance".equals(xmlPullParser.getName())) {
								try {
									// Non-numeric text leaves businessEntrance at its previous
									// value.
									businessEntrance = Integer.parseInt(xmlPullParser.nextText());
								} catch (NumberFormatException e) {
								}
							} else if ("areaCode".equals(xmlPullParser.getName())) {
								areaCode = xmlPullParser.nextText();
							} else if ("filesize".equals(xmlPullParser.getName())) {
								try {
									filesize = Long.parseLong(xmlPullParser.nextText());
								} catch (NumberFormatException e) {
									// A bad size is logged with the metro name read so far and
									// treated as 0.
									System.err.println(name + "filesize");
									filesize = 0;
								}
							} else if ("incrementalFilesize".equals(xmlPullParser.getName())) {
								try {
									incrementalFilesize = Long.parseLong(xmlPullParser.nextText());
								} catch (NumberFormatException e) {
									System.err.println(name + "incrementalFilesize");
									incrementalFilesize = 0;
								}
							} else if ("orderIndex".equals(xmlPullParser.getName())) {
								try {
									orderIndex = Integer.parseInt(xmlPullParser.nextText());
								} catch (NumberFormatException e) {
									System.err.println(name + "orderIndex");
									orderIndex = 0;
								}
							} else if ("fullDownload".equals(xmlPullParser.getName())) {
								fullDownload = xmlPullParser.nextText();
							} else if ("incrementalDownload".equals(xmlPullParser.getName())) {
								incrementalDownload = xmlPullParser.nextText();
							} else if ("inMainLand".equals(xmlPullParser.getName())) {
								try {
									isMainland = Integer.parseInt(xmlPullParser.nextText()) == 1;
								} catch (NumberFormatException e) {
									isMainland = true;
								}
							}
							break;
						case XmlPullParser.END_TAG:
							// Each closing item tag commits the collected fields. An existing id
							// is updated in place, keeping its download state. A new id gets a
							// folder under appFileRoot named by the id.
							if ("item".equals(xmlPullParser.getName())) {
								if (downloadDataHashMap.containsKey(id)) {
									((CMDownloadData) downloadDataHashMap.get(id)).update(id, name, orderIndex, publishNote, mainPage, businessEntrance, areaCode, isMainland, lastupdate, filesize, fullDownload,
											incrementalFilesize, incrementalDownload);
								} else {
									downloadDataHashMap.put(id, new CMDownloadData(id, name, orderIndex, publishNote, mainPage, businessEntrance, areaCode, isMainland, CMApplication.appFileRoot + id + "/", CMDownloadService.this,
											lastupdate, filesize, fullDownload, incrementalFilesize, incrementalDownload));
								}
							}
							break;
						default:
							break;
						}
						xmlPullParser.next();
					}

					// drop metros that are no longer in the list
					for (Iterator<Map.Entry<Integer, TCDownloadData>> it = downloadDataHashMap.entrySet().iterator(); it.hasNext();) {
						Map.Entry<Integer, TCDownloadData> next = it.next();
						if (!metroIds.contains(next.getKey())) {
							next.getValue().delete();
							it.remove();
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on every path; a parse failure leaves the map holding whatever items were
				// committed before it.
				TCUtil.closeQuietly(inputStream);
			}
		}
	}

	/**
	 * Sends only downloaded metros, e.g. ids 3 and 7 at versions 100 and 200 give
	 * {"3":100,"7":200}, and none gives {}.
	 */
	public void updateList(final TCStatusListener tcStatusListener) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append('{');
		for (Map.Entry<Integer, TCDownloadData> entry : downloadDataHashMap.entrySet()) {
			CMDownloadData cmDownloadData = ((CMDownloadData) entry.getValue());
			if (cmDownloadData.isDownloaded()) {
				stringBuilder.append(String.format("\"%1$d\":%2$d,", cmDownloadData.id, cmDownloadData.getCurrent()));
			}
		}
		// Drops the trailing comma only when at least one entry was added.
		if (stringBuilder.length() > 1) {
			stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		}
		stringBuilder.append('}');
		final String metros = stringBuilder.toString();

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				String name_timestamp = TCUtil.initDefaultList(getAssets(), "metrolist_", CMApplication.appFileRoot);// init default list
				// The second underscore-separated part of the local file name is the timestamp
				// sent in the URL and compared with the reply.
				String timestamp = name_timestamp.split("_")[1];
				name_timestamp = CMApplication.appFileRoot + name_timestamp;

				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("metros", metros);
				InputStream inputStream = TCNetUtil.httpPost2InputStream(CM_LIST + timestamp, parameters, false);
				if (inputStream != null) {
					String tempMetrolist = CMApplication.appFileRoot + "temp_metrolist";
					// The reply is written to temp_metrolist first, so the current list file stays
					// in place until a newer timestamp is confirmed.
					TCUtil.inputStream2File(inputStream, tempMetrolist);
					try {
						inputStream = new FileInputStream(tempMetrolist);
						if (inputStream != null) {
							XmlPullParser xmlPullParser = Xml.newPullParser();
							try {
								xmlPullParser.setInput(inputStream, "UTF-8");
								// Parsing stops at the first decisive tag. A status other than OK,
								// or an unchanged timestamp, deletes the temporary file. A new
								// timestamp deletes the old list and renames the temporary file to
								// metrolist_ plus that timestamp.
								parse:
								while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
									switch (xmlPullParser.getEventType()) {
									case XmlPullParser.START_TAG:
										if ("status".equals(xmlPullParser.getName())) {
											String status = xmlPullParser.nextText();
											if (!"OK".equals(status)) {
												TCUtil.deleteFile(tempMetrolist);
												break parse;
											}
										} else if ("timestamp".equals(xmlPullParser.getName())) {
											String newTimeStamp = xmlPullParser.nextText();
											if (timestamp.equals(newTimeStamp)) {
												TCUtil.deleteFile(tempMetrolist);
												break parse;
											}
											TCUtil.deleteFile(name_timestamp);
											name_timestamp = CMApplication.appFileRoot + "metrolist_" + newTimeStamp;
											TCUtil.renameFile(tempMetrolist, name_timestamp);
											break parse;
										}
										break;
									default:
										break;
									}
									xmlPullParser.next();
								}
								inputStream.close();
								return null;
							} catch (XmlPullParserException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								try {
									inputStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread whatever the background work did, so the map is rebuilt
				// from the list file now current and the listener always receives true.
				reloadData();
				if (tcStatusListener != null) {
					tcStatusListener.onTCStatus(true, null);
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, (Void[]) null);
	}
}
