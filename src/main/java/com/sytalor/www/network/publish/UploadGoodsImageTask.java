/*
 * Uploads goods images one at a time on its own thread and reports through Callback: run takes
 * each path from imgPathList in order, starts an UploadImgTask for it, and polls two volatile
 * flags that the okhttp callback sets when that upload ends. Each success adds the response body
 * to a result list and reports progress; the first failure reports onFailure and ends the loop,
 * and after the last image onSuccess receives the IDs in upload order. The caller sets imgPathList
 * and callback before start, since run clears callback when it finishes.
 */
package com.sytalor.www.network.publish;

import android.util.Log;

import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttpResponseParser;
import com.telravio.android.superapp.os.net.TrbHttps;
import com.telravio.javax.string.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

//上传图片到服务器，从文件列表中逐个取出单张上传，每张完成之后回调一次进度。
//
// 上传时候会判断是否有一张上传失败，一旦出现失败，立即停止其他文件的上传。
public class UploadGoodsImageTask extends Thread {

    public interface Callback {
        //这里是从子线程回调过来的，因此要么确保UI刷新全部自己切换到主线程，要么不刷新UI
        void onUploadProgress(int uploadFileTotalCount, int uploadFileSuccessCount);

        void onSuccess(List<String> resIdArray);

        void onFailure(Exception e);
    }

    private final String TAG = getClass().getSimpleName();

    public List<String> imgPathList = new LinkedList<>();

    public Callback callback;

    // Written on the okhttp thread and polled on this one.
    private volatile boolean uploadOver;
    private volatile boolean hasException;

    @Override
    public void run() {
        // An empty list ends the thread with no callback at all, neither onSuccess nor onFailure.
        if (imgPathList.isEmpty()) {
            return;
        }

        try {
            final List<String> results = new LinkedList<>();
            int completeCount = 0;
            // completeCount is both the index of the next path and the number of successful
            // uploads; for three paths progress arrives as (3,1), (3,2), (3,3) and then onSuccess.
            while (completeCount < imgPathList.size()) {
                // Both flags are reset before each upload so a previous image's outcome is not
                // read for this one.
                uploadOver = false;
                hasException = false;

                String path = imgPathList.get(completeCount);
                UploadImgTask uploadImgTask = new UploadImgTask();
                uploadImgTask.upload(path, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        callback.onFailure(e);
                        hasException = true;
                        uploadOver = true;
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            String s = TrbHttpResponseParser.parseWithUTF8(response);
                            Log.v(TAG, "onResponse: " + s);
                            // Each non-empty body of a successful response is taken whole as one
                            // resource ID; an error status carries an error page instead.
                            hasException = !response.isSuccessful() || StringUtils.isEmpty(s);
                            if (!hasException) {
                                // results is written here on the okhttp thread; the volatile write
                                // of uploadOver in finally makes the addition visible to run once
                                // it sees the flag set.
                                results.add(s);
                            } else {
                                callback.onFailure(new Exception("服务器返回资源ID为空"));
                            }
                        } catch (IOException e) {
                            // The body could not be read, e.g. the connection dropped mid-body.
                            callback.onFailure(e);
                            hasException = true;
                        } finally {
                            uploadOver = true;
                        }
                    }
                });

                // Waits for the current upload to finish by polling every millisecond, which keeps
                // the uploads strictly sequential.
                while (!uploadOver) {
                    sleep(1);
                }

                //一旦出现异常，立即停止上传，然后走finally去释放资源
                if (hasException) {
                    // With three paths and the second failing, the caller gets progress (3,1),
                    // then onFailure, and never onSuccess.
                    return;
                }

                callback.onUploadProgress(imgPathList.size(), ++completeCount);
                sleep(100);
            }

            callback.onSuccess(results);

        } catch (Exception e) {
            Log.e(TAG, "run: ", e);
            callback.onFailure(e);
        } finally {
            //避免callback的地方出现内存泄露问题，这里做一个清理
            callback = null;
            Log.i(TAG, "run: finally");
        }

    }

    private static class UploadImgTask extends TrbHttps {

        @Override
        protected void onBuildHeadersParams(HashMap<String, String> headers) {
            String userToken = UserCacheInfo.get("userToken");
            if (userToken != null) {
                headers.put("token", userToken);
            }
        }

        @Override
        public void upload(String imgPath, okhttp3.Callback callback) throws Exception {
            url = NetworkApiUrlSet.imgUpload;
            super.upload(imgPath, callback);
        }
    }

}
