package com.branolio.gain.gallery;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.branolio.gain.R;
import com.branolio.gain.product.ProductPictureActivity;
import com.branolio.gain.vo.PictureVo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class GalleryFragmentImageDetail extends Fragment {

    public static GalleryFragmentImageDetail newInstance(PictureVo pv) {
        GalleryFragmentImageDetail gfid = new GalleryFragmentImageDetail();
        Bundle args = new Bundle();
        args.putSerializable("Picture", pv);
        gfid.setArguments(args);
        return gfid;
    }

    private GestureDetector mDetector;
    private ImageViewTouch mImageViewTouch;
    private ProgressBar mPrograssBar;
    private DisplayImageOptions mOptions;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.nopic_300_loading)
        .showImageForEmptyUri(R.drawable.nopic_300)
        .showImageOnFail(R.drawable.nopic_300).cacheOnDisc(true)
        .cacheInMemory(true).bitmapConfig(Bitmap.Config.ARGB_8888).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
        .build();
    }

    @SuppressLint("ClickableViewAccessibility") @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.product_fragment_image_detail, container, false);
        mDetector = new GestureDetector(getActivity(), new FlingListener());
        mImageViewTouch = (ImageViewTouch) view.findViewById(R.id.product_fragment_image_detail_image);
        mPrograssBar = (ProgressBar)view.findViewById(R.id.product_fragment_image_detail_pro);
        mImageViewTouch.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility") @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mDetector.onTouchEvent(event);
            }
        });

        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(ProductPictureActivity.class.isInstance(getActivity())) {
            PictureVo pv = (PictureVo)getArguments().getSerializable("Picture");
            ImageLoader imageLoader = ((ProductPictureActivity)getActivity()).getImageLoader();
            final String strUri = pv.getPicUrl();
            if (!TextUtils.isEmpty(strUri)) {
                imageLoader.displayImage(strUri, mImageViewTouch, mOptions, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        if(!mPrograssBar.isShown()) {
                            mPrograssBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                            FailReason failReason) {
                        mPrograssBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                            Bitmap loadedImage) {
                        if(mPrograssBar.isShown()) {
                            mPrograssBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        mPrograssBar.setVisibility(View.GONE);
                    }
                });
            }
        }
        if(View.OnClickListener.class.isInstance(getActivity()) && hasHoneycomb()) {
            mImageViewTouch.setOnClickListener((View.OnClickListener)getActivity());
        }
    }

    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }
    }
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
