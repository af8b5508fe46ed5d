/*
 * Holds one image record (title, description, local and remote image and thumbnail locations, id,
 * cover flag, owning album id, type and upload state) as a Parcelable for passing between Android
 * components. writeToParcel and CREATOR.createFromParcel handle every field in one fixed order
 * that differs from declaration order, and the two must stay in step. Strings start as empty
 * strings and ints as 0.
 */
package com.branolio.gain.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageVo implements Parcelable {
	private String title = "";
	private int image_id;
	private String description = "";
	private String thumb_path = "";
	private String image_path = "";
	private String thumb_url = "";
	private String image_url = "";
	private int is_cover;
	private int albumid;
	private int type;
	private int upload;

	public int getType() { return type; }
	
	public void setType(int type) { this.type = type; }
	
	public int getUpload() { return upload; }
	
	public void setUpload(int upload) { this.upload = upload; }
	
	public String getTitle() { return title; }

	public void setTitle(String title) { this.title = title; }

	public int getImageId() {
		return image_id;
	}

	public void setImageId(int image_id) {
		this.image_id = image_id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getThumbPath() {
		return thumb_path;
	}

	public void setThumbPath(String thumb_path) {
		this.thumb_path = thumb_path;
	}

	public String getImagePath() {
		return image_path;
	}

	public void setImagePath(String image_path) {
		this.image_path = image_path;
	}

	public String getThumbUrl() {
		return thumb_url;
	}

	public void setThumbUrl(String url) {
		this.thumb_url = url;
	}

	public String getImageUrl() {
		return image_url;
	}

	public void setImageUrl(String image_url) {
		this.image_url = image_url;
	}

	public int getIsCover() {
		return is_cover;
	}
	
	public void setIsCover(int is_cover) {
		this.is_cover = is_cover;
	}
	
	public int getAlbumId() { return albumid; }
	
	public void setAlbumId(int albumid) { this.albumid = albumid; }
	
	/**
	 * Returns 0 because no field is a file descriptor.
	 */
	@Override
	public int describeContents() {
	
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order is albumid, description, image_path, image_url, image_id, is_cover, thumb_path,
		// thumb_url, title, type, upload. A new field must go in at the same position in
		// createFromParcel.
		dest.writeInt(albumid);
		dest.writeString(description);
		dest.writeString(image_path);
		dest.writeString(image_url);
		dest.writeInt(image_id);
		dest.writeInt(is_cover);
		dest.writeString(thumb_path);
		dest.writeString(thumb_url);
		dest.writeString(title);
		dest.writeInt(type);
		dest.writeInt(upload);
	}

	public static final Parcelable.Creator<ImageVo> CREATOR = new Creator<ImageVo>() {
		@Override
		public ImageVo[] newArray(int size) {
			return new ImageVo[size];
		}

		@Override
		public ImageVo createFromParcel(Parcel source) {
			// Reads in the write order and assigns the private fields directly. A mismatch would
			// shift every later value into the wrong field or misread int and string slots, and
			// strings written as null come back null.
			ImageVo iv = new ImageVo();
			iv.albumid = source.readInt();
			iv.description = source.readString();
			iv.image_path = source.readString();
			iv.image_url = source.readString();
			iv.image_id = source.readInt();
			iv.is_cover = source.readInt();
			iv.thumb_path = source.readString();
			iv.thumb_url = source.readString();
			iv.title = source.readString();
			iv.type = source.readInt();
			iv.upload = source.readInt();
			return iv;
		}
	};
}
