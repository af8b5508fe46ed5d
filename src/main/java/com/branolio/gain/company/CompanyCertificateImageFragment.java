/*
 * Displays one certificate image in a zoomable PhotoView. newInstance stores the URL in the
 * fragment arguments, and onCreate keeps the host activity and builds the image display options.
 * onCreateView inflates the layout and wires the tap listener, then onActivityCreated loads the
 * image through the activity's ImageLoader, or shows a placeholder when the URL is empty. While
 * loading, the listener shows a progress bar and turns zoom off. A tap forwards to the activity's
 * showView.
 */
package com.branolio.gain.company;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.branolio.gain.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class CompanyCertificateImageFragment extends Fragment {
	/**
	 * Argument key that carries the image URL from newInstance to onActivityCreated.
	 */
	private static final String CERTIFICATE_IMAGE_URL = "certificate_image_url";

	private CompanyCertificateActivity parentActivity;
	private PhotoView mPhotoView;
	private DisplayImageOptions mOptions;

	private ProgressBar mPrograssBar;

	public static CompanyCertificateImageFragment newInstance(String url) {
		final CompanyCertificateImageFragment cif = new CompanyCertificateImageFragment();

		Bundle args = new Bundle();
		args.putString(CERTIFICATE_IMAGE_URL, url);
		cif.setArguments(args);

		return cif;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the image loader in onActivityCreated and for showView on taps.
		parentActivity = (CompanyCertificateActivity) getActivity();
		// Shows a loading placeholder and uses the same fallback image for empty and failed URIs.
		// Caches on disk and in memory, and subsamples by powers of two to limit bitmap memory.
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nopic_300_loading)
				.showImageForEmptyUri(R.drawable.nopic_300)
				.showImageOnFail(R.drawable.nopic_300).cacheOnDisc(true)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.ARGB_8888)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.company_certificate_image_fragment, container, false);

		mPrograssBar = (ProgressBar) view.findViewById(R.id.company_certificate_image_fragment_progressBar);

		mPhotoView = (PhotoView) view.findViewById(R.id.company_certificate_image_fragment_photoView);
		mPhotoView.setOnPhotoTapListener(mOnPhotoTapListener);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The image is loaded only when the host is the certificate activity.
		if (CompanyCertificateActivity.class.isInstance(getActivity())) {
			String strUrl = getArguments().getString(CERTIFICATE_IMAGE_URL);

			ImageLoader imageLoader = parentActivity.getImageLoader();

			// An empty or null URL skips the loader and shows the fallback image directly.
			if (!TextUtils.isEmpty(strUrl)) {
				imageLoader.displayImage(strUrl, mPhotoView, mOptions,
						mImageLoadingListener);
			} else {
				mPhotoView.setImageResource(R.drawable.nopic_300);
			}
		}
	}

	private ImageLoadingListener mImageLoadingListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			// Shows the progress bar over the placeholder for the duration of the load.
			if (mPrograssBar.getVisibility() == View.GONE) {
				mPrograssBar.setVisibility(View.VISIBLE);
			}

			// Zoom stays off while the placeholder is shown; completion or failure turns it back
			// on.
			mPhotoView.setZoomable(false);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			if (mPrograssBar.getVisibility() == View.VISIBLE) {
				mPrograssBar.setVisibility(View.GONE);
			}

			mPhotoView.setZoomable(true);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (mPrograssBar.getVisibility() == View.VISIBLE) {
				mPrograssBar.setVisibility(View.GONE);
			}

			mPhotoView.setZoomable(true);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {

		}
	};

	private PhotoViewAttacher.OnPhotoTapListener mOnPhotoTapListener = new PhotoViewAttacher.OnPhotoTapListener() {

		@Override
		public void onPhotoTap(View view, float x, float y) {
			// A tap anywhere on the photo toggles the activity's detail panel.
			parentActivity.showView();
		}
	};

}
