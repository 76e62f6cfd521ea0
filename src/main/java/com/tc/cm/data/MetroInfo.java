/*
 * Holds the descriptive fields, times and flags of one metro entry and carries them between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must list the
 * fields in the same order, because a Parcel is read back by position. The initial is never
 * written to the Parcel; setName derives it again when the object is read back.
 */
package com.tc.cm.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MetroInfo implements Parcelable {

	public String code;
	public String name;
	public long startTime;
	public long timestamp;
	/**
	 * Stays empty until setName receives a name whose first character is not a digit. An empty
	 * name leaves the previous value in place.
	 */
	public String initial = "";
	public String englishName;
	public String shortName;
	public long endTime;
	public int type;
	public boolean enabled;
	public String description;
	public int order;
	public long expiry = 0;

	public MetroInfo() {

	}

	public String getCode() {
		return code;
	}

	public long getExpiry() {
		return expiry;
	}

	public int getOrder() {
		return order;
	}

	public String getInitial() {
		return initial;
	}

	public String getEnglishName() {
		return englishName;
	}

	public String getShortName() {
		return shortName;
	}

	public int getType() {
		return type;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getDescription() {
		return description;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * An expiry of zero or less means the entry never expires. Otherwise it expires once timestamp
	 * passes expiry: expiry 100 with timestamp 150 gives true, and timestamp 100 gives false.
	 */
	public boolean isExpired() {
		return expiry > 0 ? expiry < timestamp : false;
	}

	public void setName(String name) {
		this.name = name;
		// initial
		if (name.length() > 0) {
			char ch = name.charAt(0);
			// A name such as "2 Line" leaves initial unchanged, while "Airport" sets it to "A".
			if (!Character.isDigit(ch)){
				initial = String.valueOf(ch);
			}
		}
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setExpiry(long expiry) {
		this.expiry = expiry;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setEnglishName(String englishName) {
		this.englishName = englishName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes twelve values in a fixed order: code, type, name, start and end times, English
		// and short names, order, timestamp, enabled as 1 or 0, description, expiry.
		dest.writeString(code);
		dest.writeInt(type);
		dest.writeString(name);
		dest.writeLong(startTime);
		dest.writeLong(endTime);
		dest.writeString(englishName);
		dest.writeString(shortName);
		dest.writeInt(order);
		dest.writeLong(timestamp);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeString(description);
		dest.writeLong(expiry);
	}

	public static final Creator<MetroInfo> CREATOR = new Creator<MetroInfo>() {

		public MetroInfo createFromParcel(Parcel source) {
			return new MetroInfo(source);
		}

		public MetroInfo[] newArray(int size) {
			return new MetroInfo[size];
		}
	};

	public MetroInfo(Parcel in) {
		setCode(in.readString());
		setType(in.readInt());
		// Goes through setName rather than the field, so initial is derived again on the receiving
		// side.
		setName(in.readString());
		setStartTime(in.readLong());
		setEndTime(in.readLong());
		setEnglishName(in.readString());
		setShortName(in.readString());
		setOrder(in.readInt());
		setTimestamp(in.readLong());
		setEnabled(in.readInt() == 1);
		setDescription(in.readString());
		setExpiry(in.readLong());
	}
}
