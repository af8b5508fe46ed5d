/*
 * Shows a list of photos in a swipeable pager with pinch zoom, and lets the user retake a camera
 * shot or send the shown images to an album. initData fills mImages and the three source flags,
 * either from the launching Intent or from the Bundle written by onSaveInstanceState. It then
 * builds the PhotoAdapter, the "n/total" title and the send label. Each page loads its picture
 * through the image loader, trying a remote URL first, then a thumbnail file, then the full image
 * file. Retake opens the camera with an empty output file, a successful result replaces the list
 * with that one photo and rebuilds the pager, and send starts ImageUploadTask with the list.
 */
package com.branolio.gain.supply;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.branolio.gain.R;
import com.branolio.gain.common.GCActivity;
import com.branolio.gain.util.FileUtil;
import com.branolio.gain.util.GCApp;
import com.branolio.gain.vo.AlbumVo;
import com.branolio.gain.vo.ImageVo;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.widget.FixedViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * 照片预览界面
 */
public class PreviewActivity extends GCActivity implements View.OnClickListener {

    /**
     * Request code given to the camera Intent in startCameraActivity and matched again in
     * onActivityResult, so only camera results are handled there.
     */
    private static final int REQUEST_CODE_CAMERA = 1;

    /**
     * Image total set once in initData, from the input list or the saved state, and used as the
     * denominator of the title and in the send label; doCamearaResult does not change it.
     */
    private int mCount = 0;
    /**
     * Images shown by the pager, replaced from the Intent or the saved state and cut down to a
     * single photo after a retake. The adapter works on its own copy, so a change here shows only
     * after setPageAdapter runs again.
     */
    private ArrayList<ImageVo> mImages = new ArrayList<ImageVo>();
    private DisplayImageOptions mOptions;
    /**
     * Source flags, read from the Intent or the saved state. Each one picks the bottom controls:
     * camera shows retake, album item hides the whole bottom bar, and choose shows the back text.
     */
    private boolean mIsFromAlbumCamera = false;
    private boolean mIsFromAlbumItem = false;
    private boolean mIsFromChoose = false;
    /**
     * Page to open on. It is read from input only in the album item flow and stays 0 otherwise.
     * Swiping does not update it, so the saved value is always the starting page.
     */
    private int mCurPosition = 0;

    /**
     * Target album, passed in the camera and choose flows and handed to ImageUploadTask by doSend.
     */
    private AlbumVo mAlbumVo;

    private FixedViewPager mPager;
    private PhotoAdapter mAdapter;

    private View bottomView;
    private TextView tvBack;
    private TextView tvRetake;
    private TextView tvSend;

    /**
     * Output file of the camera capture in progress. It is saved with the instance state so that
     * onActivityResult can still find it if the activity is recreated while the camera is open.
     */
    private File mCurPhotoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.supply_activity_preview);
        bindActivity(this);
        initView();
        // initView must run first, because initData changes the visibility of the views it looks
        // up and attaches the adapter to the pager it finds.
        initData(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 页面统计
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 页面统计
        StatService.onPause(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_bar_ib_left:
                finish();
                break;
            case R.id.supply_activity_preview_tv_back:
                finish();
                break;
            case R.id.supply_activity_preview_tv_retake:
                // 重拍
                startCameraActivity();
                break;
            case R.id.supply_activity_preview_tv_send:
                // 发送
                doSend();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On a cancelled or failed capture, the empty placeholder made by startCameraActivity is
        // deleted. A file that already has content is kept.
        if (requestCode == REQUEST_CODE_CAMERA && resultCode != RESULT_OK && mCurPhotoFile != null && mCurPhotoFile.length() == 0) {
            mCurPhotoFile.delete();
        }
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {
            doCamearaResult();
        }
    }

    /**
     * 保存界面状态，供重建时恢复
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read back in the restore branch of initData. The image list is stored
        // as a parcelable list and the photo file as a Serializable File.
        super.onSaveInstanceState(outState);
        outState.putInt("image.count", mCount);
        outState.putSerializable("cur.photo.file", mCurPhotoFile);
        outState.putBoolean("extra.from.album.camera", mIsFromAlbumCamera);
        outState.putBoolean("extra.from.album.item", mIsFromAlbumItem);
        outState.putBoolean("extra.from.choose", mIsFromChoose);
        outState.putParcelableArrayList("extra.image.list", mImages);
        outState.putInt("current.position", mCurPosition);
        outState.putParcelable("extra.album", mAlbumVo);
    }

    private void initView() {
        showArrowLeft();
        setArrowLeftClickListener(this);
        mPager = (FixedViewPager)findViewById(R.id.supply_activity_preview_viewPager);
        // Keeps two pages on each side of the current one alive, so nearby images are not rebuilt
        // and reloaded when the user swipes back and forth.
        mPager.setOffscreenPageLimit(2);
        mPager.setOnPageChangeListener(onPageChangeListener);
        bottomView = findViewById(R.id.supply_activity_preview_bottomView);
        tvBack = (TextView)findViewById(R.id.supply_activity_preview_tv_back);
        tvBack.setOnClickListener(this);
        tvRetake = (TextView)findViewById(R.id.supply_activity_preview_tv_retake);
        tvRetake.setOnClickListener(this);
        tvSend = (TextView)findViewById(R.id.supply_activity_preview_tv_send);
        tvSend.setOnClickListener(this);
    }

    private void initData(Bundle savedInstanceState) {
        // Fresh start, read from the launching Intent. The three flag checks run in order, and
        // each one that matches replaces mImages, so if several are true the last matching one
        // decides the list.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                mIsFromAlbumCamera = intent.getBooleanExtra("extra.from.album.camera", false);
                if (mIsFromAlbumCamera && intent.hasExtra("extra.image.vo")) {
                    ImageVo iv = intent.getParcelableExtra("extra.image.vo");
                    mAlbumVo = intent.getParcelableExtra("extra.album");
                    mImages.clear();
                    mImages.add(iv);
                    tvRetake.setVisibility(View.VISIBLE);
                }

                mIsFromAlbumItem = intent.getBooleanExtra("extra.from.album.item", false);
                if (mIsFromAlbumItem && intent.hasExtra("extra.image.list")) {
                    mCurPosition = intent.getIntExtra("extra.Image.position", 0);
                    mImages = intent.getParcelableArrayListExtra("extra.image.list");
                    bottomView.setVisibility(View.GONE);
                }

                mIsFromChoose = intent.getBooleanExtra("extra.from.choose", false);
                if (mIsFromChoose && intent.hasExtra("extra.image.list")) {
                    mAlbumVo = intent.getParcelableExtra("extra.album");
                    mImages = intent.getParcelableArrayListExtra("extra.image.list");
                    tvBack.setVisibility(View.VISIBLE);
                }

                // Counted after all three branches. If none matched, mImages stays empty, the
                // count is 0 and the send label reads 发送(0).
                mCount = mImages.size();
            }
        } else {
            // Restore after recreation. The visibility of the controls is applied again from the
            // flags, because the views are freshly inflated from the layout. The list comes
            // straight from the saved state, so branch order plays no part here.
            mCount = savedInstanceState.getInt("image.count");
            mCurPhotoFile = (File)savedInstanceState.getSerializable("cur.photo.file");
            mIsFromAlbumCamera = savedInstanceState.getBoolean("extra.from.album.camera");
            if (mIsFromAlbumCamera) {
                tvRetake.setVisibility(View.VISIBLE);
            }

            mIsFromAlbumItem = savedInstanceState.getBoolean("extra.from.album.item");
            if (mIsFromAlbumItem) {
                mCurPosition = savedInstanceState.getInt("current.position", 0);
                bottomView.setVisibility(View.GONE);
            }

            mIsFromChoose = savedInstanceState.getBoolean("extra.from.choose");
            if (mIsFromChoose) {
                tvBack.setVisibility(View.VISIBLE);
            }

            mImages = savedInstanceState.getParcelableArrayList("extra.image.list");
            mAlbumVo = savedInstanceState.getParcelable("extra.album");
        }

        // Loader options: a placeholder while loading, a fallback picture for an empty URI or a
        // failure, disc and memory caching, and power-of-two down-sampling to limit bitmap memory.
        mOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.nopic_300_loading)
                .showImageForEmptyUri(R.drawable.nopic_300)
                .showImageOnFail(R.drawable.nopic_300)
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        // Comes after mOptions is built, because every page passes mOptions to displayImage.
        setPageAdapter(mCurPosition);
        setTitleCount(mCurPosition);
        setSendText(mCount);
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Only the title follows the current page; mCurPosition is left as it is.
            setTitleCount(position);
        }
    };

    private void setPageAdapter(int curPosition) {
        // A new adapter is made on each call and copies the current mImages. This is how
        // doCamearaResult gets the retaken photo onto the screen.
        mAdapter = new PhotoAdapter(this, mImages);
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(curPosition);
    }

    private void setTitleCount(int position) {
        // Title shows a one-based position over the total. For example, position 2 of 5 images
        // gives 3/5.
        setTitleText((position + 1) +"/" + mCount);
    }

    /**
     * Pager adapter that inflates one PhotoView page per image. Pages are created and removed as
     * the pager scrolls, within the offscreen limit set in initView.
     */
    private class PhotoAdapter extends PagerAdapter {

        private Context mContext;
        private List<ImageVo> mImages = new ArrayList<ImageVo>();

        public PhotoAdapter(Context context, List<ImageVo> images) {
            mContext = context;
            mImages.clear();
            // Copies the given list, so later changes to the activity's list do not change the
            // size the pager already knows.
            mImages.addAll(images);
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.supply_activity_preview_viewpager_item, container, false);
            final ProgressBar mPrograssBar = (ProgressBar)view.findViewById(R.id.supply_activity_preview_viewpager_item_progressBar);
            final PhotoView photoView = (PhotoView)view.findViewById(R.id.supply_activity_preview_viewpager_item_photoView);
            ImageVo imageVo = mImages.get(position);
            String url = imageVo.getImageUrl();
            String uri = "";
            if (!TextUtils.isEmpty(url)) {
                uri = url;
            } else {
                File file = new File(imageVo.getThumbPath());
                if (file != null && file.exists()) {
                    uri = "file://" + imageVo.getThumbPath();
                } else {
                    uri = "file://" + imageVo.getImagePath();
                }
            }
            if (!TextUtils.isEmpty(uri)) {
                mImageLoader.displayImage(uri, photoView, mOptions, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // Zoom stays off while loading so the placeholder cannot be pinched. It is
                        // turned back on when loading completes or fails.
                        if (mPrograssBar.getVisibility() == View.GONE) {
                            mPrograssBar.setVisibility(View.VISIBLE);
                        }
                        photoView.setZoomable(false);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                            FailReason failReason) {
                        // Hides the spinner and turns zoom back on, so a failed page, which shows
                        // the failure picture from mOptions, behaves like a loaded one.
                        if (mPrograssBar.getVisibility() == View.VISIBLE) {
                            mPrograssBar.setVisibility(View.GONE);
                        }
                        photoView.setZoomable(true);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                            Bitmap loadedImage) {
                        if (mPrograssBar.getVisibility() == View.VISIBLE) {
                            mPrograssBar.setVisibility(View.GONE);
                        }
                        photoView.setZoomable(true);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            } else {
                photoView.setImageResource(R.drawable.nopic_300);
            }
            // The page is added to the container here. destroyItem removes the same view, and
            // isViewFromObject relies on the returned object being that view.
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     *
     * 发送图片
     */
    private void doSend() {
        // Without user data, uid, user group and randcode stay empty strings and the send still
        // goes ahead.
        UserVo uv = GCApp.getUerVo();
        String uid = "";
        String usergroup = "";
        String randcode = "";
        if (uv != null) {
            uid = String.valueOf(uv.getUid());
            usergroup = String.valueOf(uv.getUserGroup());
            randcode = uv.getRandCode();
        }
        ImageUploadTask task = new ImageUploadTask(this, mAlbumVo, mImages);
        // Arguments in order: uid, user group, album id, image count, randcode and push id. The
        // count is taken from mImages, not mCount.
        task.execute(uid, usergroup, String.valueOf(mAlbumVo.getAlbumId()), String.valueOf(mImages.size()), randcode, GCApp.getPushId());
    }

    private void setSendText(int count) {
        StringBuilder sb = new StringBuilder();
        // Label shows the image count in brackets. For example, 3 images give 发送(3).
        sb.append("发送(").append(count).append(")");
        tvSend.setText(sb);
    }

    private void startCameraActivity() {
        String state = Environment.getExternalStorageState();
        // Nothing happens when external storage is not mounted; the camera is not opened.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File sdDir = Environment.getExternalStorageDirectory();
            File saveDir = new File(sdDir.toString() + "/DCIM/Camera");
            if (!saveDir.exists()) {
                // mkdir creates only the last directory level, so it succeeds only if the DCIM
                // folder already exists.
                saveDir.mkdir();
            }
            // Name built from the current time in the given pattern plus .jpg, so two captures
            // within the same second get the same name.
            String strFileName = FileUtil.getFileNameByTimeStamp("yyyyMMdd_kkmmss") + ".jpg";
            mCurPhotoFile = new File(saveDir, strFileName);
            try {
                // The camera starts only when this call makes a new empty file. If the name is
                // already taken, or the file cannot be created, nothing is launched.
                if (!mCurPhotoFile.exists()) {
                    //创建空文件
                    if (mCurPhotoFile.createNewFile()) {
                        //跳转到拍照系统
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes the picture into this file. That is why
                        // onActivityResult can check its length to spot a placeholder that was
                        // never used.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurPhotoFile));
                        startActivityForResult(intent, REQUEST_CODE_CAMERA);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void doCamearaResult() {
        // The file exists even before the camera writes to it, so exists() alone does not show
        // success. The RESULT_OK check in onActivityResult is what rules out a cancelled capture.
        if (mCurPhotoFile != null && mCurPhotoFile.exists()) {
            ImageVo iv = new ImageVo();
            iv.setImagePath(mCurPhotoFile.toString());
            mImages.clear();
            mImages.add(iv);
            setPageAdapter(0);
            // 重新把拍摄后的图片路径加入到系统相册
            try {
                Uri uri = Uri.fromFile(mCurPhotoFile);
                // Asks the media scanner to index the new file so that it appears in the system
                // gallery.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(uri);
                sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives other classes access to the same image loader the pager pages use.
     */
    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
