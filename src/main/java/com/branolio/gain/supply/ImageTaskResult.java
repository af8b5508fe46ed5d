/*
 * Adds a list of ImageVo to TaskResult; setImages replaces its contents with the given items, and
 * getImages returns that same internal list, not a copy.
 */
package com.branolio.gain.supply;

import com.branolio.gain.util.TaskResult;
import com.branolio.gain.vo.ImageVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片任务结果
 */
public class ImageTaskResult extends TaskResult{
	
	private ArrayList<ImageVo> mImages = new ArrayList<ImageVo>();

	public ArrayList<ImageVo> getImages() {
		return mImages;
	}

	public void setImages(List<ImageVo> images) {
		mImages.clear();
		mImages.addAll(images);
	}
	
}
