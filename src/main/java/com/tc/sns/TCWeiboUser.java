/*
 * Holds a social-network user profile and writes it to and reads it from an Android Parcel, which
 * lets TCWeibo carry its author. Users are equal when both type and uid match, and hashCode
 * combines the same two fields.
 */
package com.tc.sns;

import android.os.Parcel;
import android.os.Parcelable;

public class TCWeiboUser implements Parcelable {

	public final static String SINA = "SINA";
	public final static String WEIXIN = "WEIXIN";
	public final static String TENCENT = "TENCENT";

	public String type;
	public String uid;
	public String screen_name;
	public String name;
	public String gender;
	public String url;
	public String profile_image_url;
	public String location;
	public String description;
	public int followers_count;
	public int friends_count;
	public int statuses_count;

	public TCWeiboUser(String type, String uid, String screen_name,
			String gender, String name, String url, String profile_image_url,
			String location, String description, int followers_count,
			int friends_count, int statuses_count) {
		this.type = type;
		this.uid = uid;
		this.screen_name = screen_name;
		this.gender = gender;
		this.name = name;
		this.url = url;
		this.profile_image_url = profile_image_url;
		this.location = location;
		this.description = description;
		this.followers_count = followers_count;
		this.friends_count = friends_count;
		this.statuses_count = statuses_count;
	}

	@Override
	public boolean equals(Object o) {
		// Both type and uid are compared with equals, so two copies of one account with different
		// names or counts are still equal.
		return o == null ? false : type.equals(((TCWeiboUser) o).type)
				&& uid.equals(((TCWeiboUser) o).uid);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields equals uses: the type hash times 31 plus the uid hash,
		// with null counting as 0. Users that are equal therefore hash alike.
		return (type == null ? 0 : type.hashCode()) * 31 + (uid == null ? 0 : uid.hashCode());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in constructor parameter order, with gender before name, which differs from the
		// field declaration order. createFromParcel depends on this order.
		dest.writeString(type);
		dest.writeString(uid);
		dest.writeString(screen_name);
		dest.writeString(gender);
		dest.writeString(name);
		dest.writeString(url);
		dest.writeString(profile_image_url);
		dest.writeString(location);
		dest.writeString(description);
		dest.writeInt(followers_count);
		dest.writeInt(friends_count);
		dest.writeInt(statuses_count);
	}

	public static final Parcelable.Creator<TCWeiboUser> CREATOR = new Creator<TCWeiboUser>() {

		@Override
		public TCWeiboUser createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so each read lands in the constructor
			// parameter that matches the write order above. Reordering either side would swap
			// fields without any error.
			return new TCWeiboUser(source.readString(), source.readString(),
					source.readString(), source.readString(),
					source.readString(), source.readString(),
					source.readString(), source.readString(),
					source.readString(), source.readInt(), source.readInt(),
					source.readInt());
		}

		@Override
		public TCWeiboUser[] newArray(int size) {
			return new TCWeiboUser[size];
		}

	};
}
