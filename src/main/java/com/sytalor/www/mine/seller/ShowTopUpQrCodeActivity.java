/*
 * Shows the WeChat payment QR code for the chosen membership and lets the user save it to the
 * gallery. onCreate reads USER_TYPE and MONEY_MONTHS from the intent and picks the wholesaler
 * array for type 2, the seller array otherwise. It maps 1, 6 or 12 months to index 0, 1 or 2 and
 * loads that image. The save button starts SaveQrCodeImageTask on its own thread. While it runs,
 * the saveQrCodeImageTask field blocks another save, the commit button and the back button, and
 * the thread clears it when it ends.
 */
package com.sytalor.www.mine.seller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import com.telravio.android.superapp.widget.BaseActivity;
import com.telravio.android.superapp.widget.TrbToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Objects;

public class ShowTopUpQrCodeActivity extends BaseActivity {
    //================================================================================
    //公共常量
    //================================================================================
    public static final String USER_TYPE="USER_TYPE";
    /**
     * Intent extra keys; BecomeSellerActivity sends userType and 1, 6 or 12 months under these.
     */
    public static final String MONEY_MONTHS="MONEY_MONTHS";
    //================================================================================
    //内部常量
    //================================================================================
    private final int[] sellerTopUpQrCodeImageIDArray=new int[] {
            R.mipmap.tanwei_pay_48_img,
            R.mipmap.tanwei_pay_168_img,
            R.mipmap.tanwei_pay_268_img
    };
    /**
     * Both arrays are indexed by plan: 0 for 1 month, 1 for 6 months, 2 for 12 months. Example:
     * type 2 with 12 months selects wholesalerTopUpQrCodeImageIDArray[2], tanwei_pay_488_img.
     */
    private final int[] wholesalerTopUpQrCodeImageIDArray=new int[] {
            R.mipmap.tanwei_pay_88_img,
            R.mipmap.tanwei_pay_288_img,
            R.mipmap.tanwei_pay_488_img
    };

    //================================================================================
    //控件
    //================================================================================
    private ImageView qrCodeView;
    //================================================================================
    //内部变量
    //================================================================================
    private int userType;
    private int moneyMonths;
    /**
     * 0 means no image was picked; it stays 0 whenever onCreate returns early.
     */
    private int qrCodeImgID=0;
    //================================================================================
    //请求引用变量
    //================================================================================
    private SaveQrCodeImageTask saveQrCodeImageTask;
    //================================================================================
    //生命周期
    //================================================================================
    @Override
    protected int onBindContentViewID() {
        return R.layout.activity_show_top_up_qr_code;
    }

    @Override
    public void onBindViews(Bundle savedInstanceState) {
        qrCodeView = findViewById(R.id.qrCode_ImageView_ShowTopUpQrCodeActivity);
    }

    @Override
    public void onBackPressed() {
        if(saveQrCodeImageTask!=null)return;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        // Each early return leaves qrCodeImgID at 0 and loads no image.
        if(intent==null)return;

        userType=intent.getIntExtra(USER_TYPE,0);
        // A missing or zero extra ends setup here, as does a month count other than 1, 6 or 12
        // below.
        if(userType==0)return;

        moneyMonths=intent.getIntExtra(MONEY_MONTHS,0);
        if(moneyMonths==0)return;

        int[] candidateQrCodeImgID;

        // Any nonzero type other than 2 uses the seller images.
        if(userType==2) { candidateQrCodeImgID = wholesalerTopUpQrCodeImageIDArray; }
        else { candidateQrCodeImgID = sellerTopUpQrCodeImageIDArray; }

        if(moneyMonths==1) { qrCodeImgID = candidateQrCodeImgID[ 0 ]; }
        else if(moneyMonths==6) { qrCodeImgID = candidateQrCodeImgID[ 1 ]; }
        else if(moneyMonths==12) { qrCodeImgID = candidateQrCodeImgID[ 2 ]; }
        else { return; }

        // qrCodeView must already be bound when this runs, which is after super.onCreate has
        // returned.
        Glide.with(App.instance).load(qrCodeImgID).into(qrCodeView);
    }

    //================================================================================
    //按钮事件
    //================================================================================
    public void saveQrCodeImage_OnClick_ShowTopUpQrCodeActivity(View view) {
        // Only one save can run at a time.
        if(saveQrCodeImageTask!=null)return;

        saveQrCodeImageTask=new SaveQrCodeImageTask();
        saveQrCodeImageTask.start();
    }

    public void commitBillNumber_OnClick_ShowTopUpQrCodeActivity(View view) {
        // Moving on to order-number entry is blocked while the image is still being written.
        if(saveQrCodeImageTask!=null)return;

        startActivity(new Intent(App.instance, CommitWeChatOrderNumberActivity.class));
    }

    //================================================================================
    //内部类
    //================================================================================
    private class SaveQrCodeImageTask extends Thread{
        @Override
        public void run() {
            try {
                // Runs off the UI thread. The cast expects the image resource to load as a
                // BitmapDrawable; with no image (id 0) the lookup throws and the save fails.
                BitmapDrawable bitmapDrawable = (BitmapDrawable)getResources().getDrawable(qrCodeImgID, null);
                Bitmap bitmap = bitmapDrawable.getBitmap();
                // requireNonNull turns an unavailable external files directory into an exception,
                // which is caught below as a failed save.
                String storageDirectory = Objects.requireNonNull(ShowTopUpQrCodeActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES)).getAbsolutePath();
                // Every save uses the same file name, so any old copy is deleted first and then
                // replaced.
                String filePath = storageDirectory + "/tan_wei_we_chat_pay_img.png";
                Log.d(TAG, "run: filePath="+filePath);
                File file = new File(filePath);

                if (file.exists()) {
                    boolean deleteResult = file.delete();
                    Log.d(TAG, "run: deleteResult="+deleteResult);
                }

                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();

                    // 通知媒体库更新图像到系统相册
                    MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), "/tan_wei_we_chat_pay_img.png", null);
                    // insertImage copies the file into the media store; the broadcast also asks
                    // the media scanner to index the file at its own path.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                    Log.d(TAG, "run: success");
                    // Toasts must be posted to the UI thread because run executes on this worker
                    // thread.
                    runOnUiThread(()->{
                        TrbToast.show("保存成功");
                    });
                }
            } catch (Exception e) {
                // A failed lookup, write or media insert all end here.
                Log.e(TAG, "run: ", e);
                runOnUiThread(()->{
                    TrbToast.show("保存失败");
                });
            } finally {
                // Cleared whether the save worked or not, so the buttons and back work again; the
                // field is written from this worker thread.
                saveQrCodeImageTask=null;
                Log.d(TAG, "run: finally");
            }
        }
    }

}
