/*
 * Holds one post with its author, picture links, counters and an optional location, and writes it
 * to and rebuilds it from an Android Parcel. writeToParcel and CREATOR.createFromParcel must
 * handle the fields in the same order, because a Parcel carries no field names. The author travels
 * through TCWeiboUser's own Parcelable code. Two posts are equal when their ids are equal, and
 * hashCode uses the same id.
 */
package com.tc.sns;

import android.os.Parcel;
import android.os.Parcelable;

public class TCWeibo implements Parcelable {

	public String id;
	public String created_at;
	public String text;
	public String source;
	public TCWeiboUser user;
	public String thumbnail_pic;
	public String bmiddle_pic;
	public String original_pic;
	public int reposts_count;
	public int comments_count;
	public int attitudes_count;
	public Geo geo;

	public TCWeibo() {
	}

	public TCWeibo(String id, String created_at, String text, String source,
			TCWeiboUser user, String thumbnail_pic, String bmiddle_pic,
			String original_pic, int reposts_count, int comments_count,
			int attitudes_count, Geo geo) {
		super();
		this.id = id;
		this.created_at = created_at;
		this.text = text;
		this.source = source;
		this.user = user;
		this.thumbnail_pic = thumbnail_pic;
		this.bmiddle_pic = bmiddle_pic;
		this.original_pic = original_pic;
		this.reposts_count = reposts_count;
		this.comments_count = comments_count;
		this.attitudes_count = attitudes_count;
		this.geo = geo;
	}

	/**
	 * Only id is compared, so two posts with the same id but different text or counts are equal,
	 * consistent with hashCode below.
	 */
	@Override
	public boolean equals(Object o) {
		return o == null ? false : id.equals(((TCWeibo) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * Inner (non-static) class, so each Geo is bound to a TCWeibo instance and is created as
	 * tcWeibo.new Geo(...), as createFromParcel does.
	 */
	public class Geo {
		public double longitude;
		public double latitude;
		public String city_name;
		public String province_name;
		public String address;

		public Geo(double longitude, double latitude, String city_name,
				String province_name, String address) {
			super();
			this.longitude = longitude;
			this.latitude = latitude;
			this.city_name = city_name;
			this.province_name = province_name;
			this.address = address;
		}

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(created_at);
		dest.writeString(text);
		dest.writeString(source);
		dest.writeParcelable(user, flags);
		dest.writeString(thumbnail_pic);
		dest.writeString(bmiddle_pic);
		dest.writeString(original_pic);
		dest.writeInt(reposts_count);
		dest.writeInt(comments_count);
		dest.writeInt(attitudes_count);
		// A null geo is written as the single double Double.MAX_VALUE. A present geo starts with
		// its longitude, so the reader tells the two cases apart by the first double.
		if (geo == null) {
			dest.writeDouble(Double.MAX_VALUE);
		} else {
			dest.writeDouble(geo.longitude);
			dest.writeDouble(geo.latitude);
			dest.writeString(geo.city_name);
			dest.writeString(geo.province_name);
			dest.writeString(geo.address);
		}
	}

	public static final Parcelable.Creator<TCWeibo> CREATOR = new Creator<TCWeibo>() {

		@Override
		public TCWeibo createFromParcel(Parcel source) {
			TCWeibo tcWeibo = new TCWeibo();
			tcWeibo.id = source.readString();
			tcWeibo.created_at = source.readString();
			tcWeibo.text = source.readString();
			tcWeibo.source = source.readString();
			// Uses TCWeiboUser's class loader so the nested object written by writeParcelable can
			// be unpacked.
			tcWeibo.user = source.readParcelable(TCWeiboUser.class
					.getClassLoader());
			tcWeibo.thumbnail_pic = source.readString();
			tcWeibo.bmiddle_pic = source.readString();
			tcWeibo.original_pic = source.readString();
			tcWeibo.reposts_count = source.readInt();
			tcWeibo.comments_count = source.readInt();
			tcWeibo.attitudes_count = source.readInt();

			Geo geo = null;
			// This first double is either the absence marker or the longitude. When it is the
			// longitude, the next reads continue with latitude, city, province and address in the
			// order they were written.
			double dobule = source.readDouble();
			if (dobule != Double.MAX_VALUE) {
				geo = tcWeibo.new Geo(dobule, source.readDouble(), source
						.readString(), source.readString(), source.readString());
			}
			tcWeibo.geo = geo;

			return tcWeibo;
		}

		@Override
		public TCWeibo[] newArray(int size) {
			return new TCWeibo[size];
		}

	};

}
