/*
 * Fetches the user's shop QR code image when the screen is created, writes it as a PNG into the
 * app's external pictures directory and shows it. The save button copies that file into the system
 * image store. The request uses the cached token, user ID and user name. Its callback clears the
 * task field, streams the body to disk and hands the path to Glide on the UI thread. imgLocalPath
 * and fileName are set only by that callback, so saving works on the file the download wrote.
 */
package com.sytalor.www.mine.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.sytalor.www.R;
import com.sytalor.www.app.App;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.network.account.GetMyShopQrCodeTask;
import com.telravio.android.superapp.widget.BaseActivity;
import com.telravio.android.superapp.widget.TrbToast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ShareMyShopActivity
        extends BaseActivity {
    
    private ImageView qrCodeImageView;
    /**
     * Holds the QR code request while it is pending; both callbacks set it back to null.
     */
    private GetMyShopQrCodeTask getMyShopQrCodeTask;
    
    @Override
    protected int onBindContentViewID() {
        return R.layout.activity_share_my_shop;
    }
    
    @Override
    public void onBindViews(Bundle savedInstanceState) {
        qrCodeImageView = findViewById(R.id.qrCode_ImageView_ShareMyShopActivity);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field starts null on each new instance, so the request is sent on every creation.
        if (getMyShopQrCodeTask == null) {
            getMyShopQrCodeTask = new GetMyShopQrCodeTask();
            getMyShopQrCodeTask.inputParams.token = UserCacheInfo.get("userToken");
            getMyShopQrCodeTask.inputParams.userID = UserCacheInfo.get("userID");
            getMyShopQrCodeTask.inputParams.userName = UserCacheInfo.get("userName");
            getMyShopQrCodeTask.post(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "GetMyShopQrCodeTask: onFailure: ", e);
                    getMyShopQrCodeTask = null;
                    // Toasts go through runOnUiThread so they run on the UI thread whichever
                    // thread delivers the callback.
                    runOnUiThread(() -> TrbToast.show("网络错误"));
                }
                
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    getMyShopQrCodeTask = null;
                    ResponseBody responseBody = response.body();
                    // An error status carries an error page, not the QR code image.
                    if (responseBody == null || !response.isSuccessful()) {
                        runOnUiThread(() -> TrbToast.show("网络错误1"));
                        return;
                    }
                    // getExternalFilesDir returns null when shared storage is unavailable, and
                    // requireNonNull then throws NullPointerException.
                    imgLocalPath = Objects.requireNonNull(getExternalFilesDir(Environment.DIRECTORY_PICTURES)).getAbsolutePath();
                    // getAbsolutePath has no trailing separator, hence the leading slash; user
                    // name "amy" and ID "42" give "/amy_42.png".
                    fileName = "/" + UserCacheInfo.get("userName") + "_" + UserCacheInfo.get("userID") + ".png";
                    imgLocalPath = imgLocalPath + fileName;
                    Log.d(TAG, "GetMyShopQrCodeTask: onResponse: filePath=" + imgLocalPath);
                    File file = new File(imgLocalPath);
                    try (BufferedInputStream bis = new BufferedInputStream(responseBody.byteStream());
                         BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                        byte[] buffer = new byte[1024];
                        int len;
                        // Copies up to 1024 bytes per pass until read returns -1 at end of stream,
                        // flushing each chunk to the file.
                        while ((len = bis.read(buffer)) > 0) {
                            bos.write(buffer, 0, len);
                            bos.flush();
                        }
                        // The image is loaded only after the whole body has been copied and
                        // flushed.
                        runOnUiThread(() -> Glide.with(App.instance).load(imgLocalPath).into(qrCodeImageView));
                    } catch (IOException e) {
                        runOnUiThread(() -> TrbToast.show("网络错误2"));
                        // After the error toast the IOException is rethrown from onResponse.
                        throw e;
                    }
                }
            });
        }
    }
    
    /**
     * Set in onResponse just before the copy, so they stay null until a successful response
     * arrives and remain set even if the copy then fails.
     */
    private String imgLocalPath;
    private String fileName;
    
    
    public void saveQrCodeImage_OnClick_ShareMyShopActivity(View view) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Runs off the UI thread because the insert reads the file and writes through
                    // the content resolver; fileName, leading slash included, becomes the image
                    // title.
                    MediaStore.Images.Media.insertImage(getContentResolver(), imgLocalPath, fileName, null);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(imgLocalPath))));
                    Log.d(TAG, "saveQrCodeImage_OnClick_ShareMyShopActivity: success");
                    runOnUiThread(() -> TrbToast.show("保存成功"));
                } catch (Exception e) {
                    // Any exception from the insert or the broadcast is logged and reported as a
                    // failed save.
                    Log.e(TAG, "saveQrCodeImage_OnClick_ShareMyShopActivity: ", e);
                    runOnUiThread(() -> TrbToast.show("保存失败"));
                } finally {
                    Log.d(TAG, "saveQrCodeImage_OnClick_ShareMyShopActivity: finally");
                }
            }
        }.start();
    }
}
