/*
 * Lets the user pick a gallery image, crop it to a square with the system crop intent, preview it
 * and upload it as the new avatar. onActivityResult drives the steps: the pick result (request 2)
 * starts the cropper (request 222) with an output file from getDesImageUri, whose path is kept in
 * croppedImagePath, and the crop result is previewed from that file. The right action-bar button
 * uploads that file with UploadAvatarTask, takes the response body as the avatar id, then saves it
 * with UpdateUserInfoTask and to UserCacheInfo. uploadAvatarTask stays non-null from the upload
 * until the last request ends, blocking a second upload.
 */
package com.sytalor.www.mine.personal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.sytalor.www.R;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.network.account.UpdateUserInfoTask;
import com.sytalor.www.network.url.NetworkApiUrlSet;
import com.telravio.android.superapp.os.net.TrbHttpResponseParser;
import com.telravio.android.superapp.os.net.TrbHttps;
import com.telravio.android.superapp.view.TrbActionBarView;
import com.telravio.android.superapp.widget.BaseActivity;
import com.telravio.android.superapp.widget.TrbToast;
import com.telravio.javax.string.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class UpdateUserAvatarActivity extends BaseActivity implements TrbActionBarView.Callback {

   private ImageView avatarImageView;

   @Override
   protected int onBindContentViewID() {
      return R.layout.activity_update_user_avatar;
   }

   @Override
   public void onBindViews(Bundle savedInstanceState) {
      avatarImageView = findViewById(R.id.avatar_ImageView_UpdateUserAvatarActivity);
   }

   /**
    * Opens the gallery picker; the chosen image comes back to onActivityResult with request code
    * 2.
    */
   public void selectImage_UpdateUserAvatarActivity(View view) {
      Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      startActivityForResult(intent, 2);
   }

   private UploadAvatarTask uploadAvatarTask;

   @Override
   public void onRightBtnClick() {
      // Same lock the network callbacks take when clearing uploadAvatarTask.
      synchronized (this) {
         if (uploadAvatarTask != null) {
            Log.w(TAG, "onRightBtnClick: executing ...");
            return;
         }

         uploadAvatarTask = new UploadAvatarTask();

         // Uploads the file last written by the cropper.
         uploadAvatarTask.upload(croppedImagePath, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
               synchronized (UpdateUserAvatarActivity.this) {
                  uploadAvatarTask = null;
                  runOnUiThread(() -> TrbToast.show("上传头像失败"));
               }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
               String resData = TrbHttpResponseParser.parseWithUTF8(response);
               Log.v(TAG, "onResponse: " + resData);

               // A non-empty body of a successful response is taken as the new avatar id and
               // passed to the profile update.
               if (response.isSuccessful() && StringUtils.isNotEmpty(resData)) {
                  // uploadAvatarTask is left set here; the profile update clears it when it
                  // finishes.
                  updateUserBaseInfo(resData);
               } else {
                  synchronized (UpdateUserAvatarActivity.this) {
                     uploadAvatarTask = null;
                     runOnUiThread(() -> TrbToast.show("上传头像失败"));
                  }
               }
            }
         });

      } // end synchronized ...
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {

      if (requestCode == 2 && resultCode == RESULT_OK && null != data) {
         Uri uri = data.getData();
         Log.d(TAG, "onActivityResult: " + uri);
         if (uri == null) {
            runOnUiThread(() -> TrbToast.show(getString(R.string.get_image_failed)));
            return;
         }

         // Clearing the temp folder and starting the cropper run on a worker thread; toasts are
         // sent back with runOnUiThread.
         new Thread() {
            @Override
            public void run() {
               Uri uriCrop = getDesImageUri();
               if (uriCrop == null) {
                  runOnUiThread(() -> TrbToast.show(getString(R.string.get_image_failed)));
                  return;
               }

               callSystemImageCropper(uri, uriCrop);
            }
         }.start();

      }

      if (requestCode == 222 && resultCode == RESULT_OK && null != data) {
         // The crop result is read from croppedImagePath rather than from the intent, since the
         // cropper was told to write there.
         Uri uriCrop = Uri.fromFile(new File(croppedImagePath));
         Log.d(TAG, "onActivityResult: " + uriCrop);

         runOnUiThread(() -> {
            avatarImageView.setImageURI(uriCrop);
            if (uriCrop == null) {
               runOnUiThread(() -> TrbToast.show(getString(R.string.get_image_failed)));
            }
         });
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   private String croppedImagePath;

   /**
    * 清空临时目录并生成裁剪后图片的保存地址
    */
   private Uri getDesImageUri() {
      // Null when the external cache dir is unavailable; the caller then reports that the image
      // could not be obtained.
      File externalFileDir = getExternalCacheDir();
      if (externalFileDir == null) {
         return null;
      }

      // 头像临时保存文件夹
      String dirPath = externalFileDir.getAbsolutePath() + "/user_avatar_tmp";
      File newDir = new File(dirPath);
      // Old crops are deleted so only the newest file stays in the folder.
      if (newDir.exists()) {
         File[] files = newDir.listFiles();
         if (files != null) {
            for (File file : files) {
               boolean success = file.delete();
               Log.d(TAG, "getDesImageUri: delete ? " + success);
            }
         }
      } else {
         boolean success = newDir.mkdirs();
         Log.d(TAG, "getDesImageUri: newDir.mkdirs()=" + success);
      }
      System.gc();

      // 裁剪后头像图片地址
      croppedImagePath = dirPath + "/" + System.currentTimeMillis() + ".png";
      Log.d(TAG, "getDesImageUri: croppedImagePath=" + croppedImagePath);
      return Uri.fromFile(new File(croppedImagePath));
   }

   /**
    * 调用系统自带的裁切图片控件
    */
   private void callSystemImageCropper(Uri uri, Uri desUri) {
      // Asks for a 1:1 crop scaled to 400x400, written to desUri; return-data false keeps the
      // bitmap out of the result intent.
      Intent intent = new Intent("com.android.camera.action.CROP");
      intent.setDataAndType(uri, "image/*");  // data的类型，image/*代表图像格式
      intent.putExtra("crop", "true");         // 允许裁剪
      intent.putExtra("output", desUri); // 指定的保存路径
      intent.putExtra("aspectX", 1);          // 裁剪框X轴 指定
      intent.putExtra("aspectY", 1);          // 裁剪框Y轴 指定
      intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG); // 返回的图片格式
      intent.putExtra("outputX", 400);     // 裁剪后图片的长和宽
      intent.putExtra("outputY", 400);
      intent.putExtra("scale", false);
      intent.putExtra("scaleUpIfNeeded", true);
      intent.putExtra("return-data", false);
      startActivityForResult(intent, 222);
   }

   /**
    * 更新用户头像
    * <p>
    * 根据前面文件上传返回的头像id，更新当前用户的头像信息
    */
   private void updateUserBaseInfo(String avatarID) {
      // Not stored in a field; uploadAvatarTask still guards against a second upload until this
      // request ends.
      UpdateUserInfoTask task = new UpdateUserInfoTask();
      task.inputParams.token = UserCacheInfo.get("userToken");
      task.inputParams.userID = UserCacheInfo.get("userID");
      task.inputParams.userAvatar = avatarID;

      task.post(new Callback() {
         @Override
         public void onFailure(Call call, IOException e) {
            synchronized (UpdateUserAvatarActivity.this) {
               uploadAvatarTask = null;
               runOnUiThread(() -> TrbToast.show("上传头像失败"));
            }
         }

         @Override
         public void onResponse(Call call, Response response) throws IOException {
            UpdateUserInfoTask.OutputParams outputParams = null;
            try {
               String resData = TrbHttpResponseParser.parseWithUTF8(response);
               Log.v(TAG, "onResponse: " + resData);
               outputParams = new Gson().fromJson(resData, UpdateUserInfoTask.OutputParams.class);
            } catch (Exception e) {
               Log.e(TAG, "onResponse: ", e);
            }
            boolean success = outputParams != null && outputParams.code == 200;
            // The server's msg is shown on success, a fixed failure text otherwise.
            String errMsg = success ? outputParams.msg : "上传头像失败";

            if (success) {
               // 更新缓存信息
               UserCacheInfo.put("userAvatar", avatarID);
               UserCacheInfo.save();
            }

            runOnUiThread(() -> {
               synchronized (UpdateUserAvatarActivity.this) {
                  uploadAvatarTask = null;
                  TrbToast.show(errMsg);
               }
            });

         }
      });
   }

   /**
    * Upload request sending the cached token as a header when one exists.
    */
   private static class UploadAvatarTask extends TrbHttps {

      @Override
      protected void onBuildHeadersParams(HashMap<String, String> paramsMap) {
         String token = UserCacheInfo.get("userToken");
         if (token != null) {
            paramsMap.put("token", token);
         }
      }

      @Override
      public void upload(String filePath, Callback callback) {
         // Any exception while starting the upload becomes onFailure with a null Call, so the
         // caller's failure path clears uploadAvatarTask.
         url = NetworkApiUrlSet.imgUpload;
         try {
            super.upload(filePath, callback);
         } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(null, new IOException(e));
         }
      }

   }

   /**
    * The left action-bar button has no action in this screen.
    */
   @Override
   public void onLeftBtnClick() {

   }
}
