/*
 * Holds one album record (ids, title, item count, local and remote cover and thumbnail locations,
 * description and integer flags) so it can pass between Android components as a Parcelable.
 * writeToParcel flattens every field into a Parcel, and CREATOR builds a new instance by reading
 * the fields back in the same sequence. The two lists must change together. String fields start as
 * empty strings and int fields as 0, so an object made by either constructor has no null strings
 * until a setter or a parcel stores one.
 */
package com.branolio.gain.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class AlbumVo implements Parcelable {
	private int albumid;
	private int uid;
	private String title = "";
	private int count = 0;
	private String cover_path = "";
	private String thumb_path = "";
	private String cover_url = "";
	private String thumb_url = "";
	private String description = "";
	private int type = 0;
	private int is_custom;
	private int is_public;
	private int addtime;

	public AlbumVo() {
	}

	/**
	 * Sets only the title; every other field keeps its default.
	 */
	public AlbumVo(String sTitle) {
		title = sTitle;
	}

	public int getAlbumId() {
		return albumid;
	}

	public void setAlbumId(int albumid) {
		this.albumid = albumid;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String s) {
		title = s;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int n) {
		count = n;
	}

	public String getCoverPath() {
		return cover_path;
	}

	public void setCoverPath(String s) {
		cover_path = s;
	}

	public String getThumbPath() {
		return thumb_path;
	}

	public void setThumbPath(String s) {
		thumb_path = s;
	}

	public String getCoverUrl() {
		return cover_url;
	}

	public void setCoverUrl(String s) {
		cover_url = s;
	}

	public String getThumbUrl() {
		return thumb_url;
	}

	public void setThumbUrl(String s) {
		thumb_url = s;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String s) {
		description = s;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getIsCustom() {
		return is_custom;
	}

	public void setIsCustom(int is_custom) {
		this.is_custom = is_custom;
	}

	public int getIsPublic() {
		return is_public;
	}

	public void setIsPublic(int is_public) {
		this.is_public = is_public;
	}
	
	public int getAddTime() {
		return addtime;
	}
	
	public void setAddTime(int t) {
		addtime = t;
	}

	/**
	 * Returns 0 because no field is a file descriptor, so the Parcel needs no special-object flag.
	 */
	@Override
	public int describeContents() {
	
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is albumid, cover_path, cover_url, description, count, thumb_path,
		// thumb_url, title, type, is_custom, is_public, addtime, uid. This differs from
		// declaration order, and createFromParcel must read exactly this sequence. If one side
		// moves a field, every later value shifts, for example count would be read from a string
		// slot.
		dest.writeInt(albumid);
		dest.writeString(cover_path);
		dest.writeString(cover_url);
		dest.writeString(description);
		dest.writeInt(count);
		dest.writeString(thumb_path);
		dest.writeString(thumb_url);
		dest.writeString(title);
		dest.writeInt(type);
		dest.writeInt(is_custom);
		dest.writeInt(is_public);
		dest.writeInt(addtime);
		dest.writeInt(uid);
	}

	public static final Parcelable.Creator<AlbumVo> CREATOR = new Creator<AlbumVo>() {
		@Override
		public AlbumVo[] newArray(int size) {
			return new AlbumVo[size];
		}

		@Override
		public AlbumVo createFromParcel(Parcel source) {
			// Assigns the private fields directly from the nested Creator instead of through
			// setters. A string written as null comes back as null, replacing the empty-string
			// default.
			AlbumVo av = new AlbumVo();
			av.albumid = source.readInt();
			av.cover_path = source.readString();
			av.cover_url = source.readString();
			av.description = source.readString();
			av.count = source.readInt();
			av.thumb_path = source.readString();
			av.thumb_url = source.readString();
			av.title = source.readString();
			av.type = source.readInt();
			av.is_custom = source.readInt();
			av.is_public = source.readInt();
			av.addtime = source.readInt();
			av.uid = source.readInt();
			return av;
		}
	};
}
