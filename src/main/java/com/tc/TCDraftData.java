package com.tc;

/**
 * A draft row of TCActivity's draft table. saveDraft2DB stores every plain public field except id
 * by name; readDraftCursor reads the columns back by position in the constructor's order, and
 * deleteDraftById removes the file named in picPath.
 */
public class TCDraftData {

	public int id;
	public int type;
	public float latitude;
	public float longitude;
	public int targetId;
	public int time;
	public String title;
	public String content;
	public String picPath;
	public int state;

	public TCDraftData(int id, int type, float latitude, float longitude, int targetId, int time, String title,
			String content, String picPath, int state) {
		this.id = id;
		this.type = type;
		this.latitude = latitude;
		this.longitude = longitude;
		this.targetId = targetId;
		this.time = time;
		this.title = title;
		this.content = content;
		this.picPath = picPath;
		this.state = state;
	}
}
