/*
 * Uploads a list of local image files to the album service on a background thread, one multipart
 * POST per file, while a spinner dialog shows a done/total counter. onPreExecute shows the dialog.
 * doInBackground sends each existing file with the values given to execute, collects the images
 * the server accepted, and updates the album's count and cover. onProgressUpdate refreshes the
 * counter. onPostExecute hands the album and images back to the host activity as its result and
 * finishes it when at least one upload succeeded. The activity is held only weakly, so no result
 * is delivered once it is gone or closing.
 */
package com.branolio.gain.supply;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.branolio.gain.common.GCActivity;
import com.branolio.gain.util.CommonUtil;
import com.branolio.gain.vo.AlbumVo;
import com.branolio.gain.vo.ImageVo;
import com.branolio.gain.webservice.ServiceUrl;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ClassName:ImageUploadTask
 * Function: 上传图片的异步任务
 */
public class ImageUploadTask extends AsyncTask<String, Integer, ImageTaskResult> {

    // 异步任务的宿主Activity
    private WeakReference<GCActivity> mActivityRef;
    /**
     * Album changed in doInBackground (count and, for an empty album, cover URL) and returned in
     * the result Intent.
     */
    private AlbumVo mAlbumVo;
    // 上传进度对话框
    private ProgressDialog mProgressDialog;

    /**
     * Keys given to ServiceUrl together with the values passed to execute, so callers supply the
     * six values in this order.
     */
    private final String[] PARAMETERS
            = {"uid", "usergroup", "albumid", "count", "randcode", "pushno"};
    /**
     * A separate list filled from the caller's list, so later changes to the caller's list do not
     * affect the upload loop.
     */
    private ArrayList<ImageVo> mImages = new ArrayList<ImageVo>();
    private int nSize = 0;
    /**
     * Number of images the server accepted with status 1; written on the worker thread and read in
     * onProgressUpdate and onPostExecute to decide success.
     */
    private int nCounter = 0;

    private static final String MIME_TYPE = "image/*";
    /**
     * Progress code for one accepted upload; -1 and -2 are also published, but onProgressUpdate
     * reacts only to this value.
     */
    private static final int SERVER_STATUS_UPLOADED = 0;

    public ImageUploadTask(GCActivity activity, AlbumVo av, final ArrayList<ImageVo> images) {
        WeakReference<GCActivity> wrActivity = new WeakReference<GCActivity>(activity);
        mActivityRef = wrActivity;
        mAlbumVo = av;
        mImages.clear();
        mImages.addAll(images);
        nSize = images.size();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivityRef.get());
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // With three images the dialog starts at "(0/3)".
            mProgressDialog.setMessage("正在上传图片..."+"(0/"+nSize+")");
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        // 显示进度对话框
        mProgressDialog.show();
    }

    @Override
    protected ImageTaskResult doInBackground(String... params) {
        ImageTaskResult result = new ImageTaskResult();
        List<ImageVo> images = new ArrayList<ImageVo>();

        HttpPost httpPost = null;
        HttpClient httpClient = null;
        ServiceUrl su = new ServiceUrl("album");

        su.setServiceKey(PARAMETERS);
        su.setServiceValue(params);

        // Each image gets its own request and client, and any failure moves on to the next image.
        for (int i = 0 ; i < nSize; i++) {
            try {
                ImageVo iv = mImages.get(i);
                String strImagePath = iv.getImagePath();
                File imgFile = new File(strImagePath);
                // A missing file is skipped without publishing progress or counting it.
                if (!imgFile.exists()) {
                    continue;
                }

                String filename = imgFile.getName();
                httpPost = new HttpPost(su.getServiceValue());
                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                multipartEntityBuilder.setCharset(Charset.forName(HTTP.UTF_8));
                ContentType contentType = ContentType.create(MIME_TYPE, HTTP.UTF_8);
                // The file is sent as a part named "img" under its own file name.
                multipartEntityBuilder.addBinaryBody("img", imgFile, contentType, filename);
                HttpEntity httpEntity = multipartEntityBuilder.build();
                httpPost.setEntity(httpEntity);

                httpClient = new DefaultHttpClient();
                //设置链接超时和 Socket 超时
                HttpContext httpContext = new BasicHttpContext();
                HttpParams httpParams = httpClient.getParams();
                // Connect and read timeouts are each 10 seconds.
                httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10 * 1000);
                httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 10 * 1000);
                httpParams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
                HttpResponse response = httpClient.execute(httpPost, httpContext);
                if (response == null) {
                    publishProgress(-2); // -2表示服务器无响应
                    continue;
                }
                // A non-200 HTTP status skips the image without publishing progress.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    continue;
                }
                String strResponse = EntityUtils.toString(response.getEntity());
                JSONObject jsonResponse = new JSONObject(strResponse);
                int code = jsonResponse.optInt("code");
                // Success also needs the JSON body's own code to be 200 and data.status to be 1.
                if(HttpStatus.SC_OK == code){
                    JSONObject jsonData = jsonResponse.optJSONObject("data");
                    if (jsonData != null) {
                        int status = jsonData.optInt("status");
                        if (status == 1) {
                            JSONArray jsonNewPicArray = jsonData.optJSONArray("newpicArr");
                            int nLength = jsonNewPicArray.length();
                            // Every entry writes its id and URL onto the same iv and adds it
                            // again, so a one-entry array adds iv once with that entry's values.
                            for (int j = 0; j < nLength; j++) {
                                JSONObject jsonNewPic = jsonNewPicArray.optJSONObject(j);
                                int image_id = jsonNewPic.optInt("picid");
                                String image_url = jsonNewPic.optString("picurl");
                                iv.setImageId(image_id);
                                iv.setImageUrl(image_url);
                                images.add(iv);
                            }
                            int oldCount = mAlbumVo.getCount();
                            // The first image into an empty album sets the cover from data.picurl;
                            // count 0 becomes 1. The count rises by one per accepted file,
                            // whatever the array length.
                            if(0 == oldCount){
                                String cover_url = jsonData.optString("picurl");
                                mAlbumVo.setCoverUrl(cover_url);
                            }
                            mAlbumVo.setCount(oldCount + 1);
                            ++nCounter;
                            publishProgress(SERVER_STATUS_UPLOADED);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception fails only this image; the loop continues.
                publishProgress(-1); // -1表示服务器原因上传失败
            } finally {
                // The finally block runs on every iteration, including after continue, so each
                // request is aborted and each client's connections are shut down.
                if (httpPost != null) {
                    httpPost.abort();
                    httpPost = null;
                }
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }
        result.setImages(images);
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Only an accepted upload changes the text; after two of five it reads "(2/5)".
        switch (values[0]) {
            case SERVER_STATUS_UPLOADED:
                mProgressDialog.setMessage("正在上传图片..." + "(" + nCounter + "/" + nSize + ")");
                break;
        }
    }

    @Override
    protected void onPostExecute(ImageTaskResult result) {
        super.onPostExecute(result);
        GCActivity theActivity = mActivityRef.get();
        // If the activity was collected or is closing, nothing is delivered.
        if (theActivity == null || theActivity.isClosing()) {
            return;
        }
        Intent data = new Intent();
        // At least one accepted upload finishes the activity with RESULT_OK. The extras are added
        // only when the image list is non-empty, which can fail to hold if every accepted response
        // had an empty newpicArr.
        if (nCounter >= 1) {
            if (result != null) {
                List<ImageVo> images = result.getImages();
                if (!images.isEmpty()) {
                    data.putExtra("extra.album", mAlbumVo);
                    data.putParcelableArrayListExtra("extra.image.list", (ArrayList<ImageVo>)images);
                }
                CommonUtil.showToast(theActivity, "成功上传" + nCounter + "张图片");
                theActivity.setResult(theActivity.RESULT_OK, data);
                theActivity.finish();
            }
        } else {
            CommonUtil.showToast(theActivity, "图片上传失败");
        }

        // Reached on both the success and the failure branch.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}
