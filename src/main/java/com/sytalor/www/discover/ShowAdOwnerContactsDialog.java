/*
 * Shows a centered dialog with rows for the ad owner's phone and WeChat id, plus a cancel button.
 * The setters only store values, and show() attaches the tap handlers, so the values must be set
 * before show. A phone tap opens the dialer with the number filled in. A WeChat tap copies the id
 * to the clipboard and reports the result in a toast.
 */
package com.sytalor.www.discover;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sytalor.www.R;
import com.sytalor.www.utils.DialogHelper;
import com.telravio.android.superapp.widget.TrbToast;

import java.util.Locale;

public class ShowAdOwnerContactsDialog extends Dialog {
    private TextView callPhoneView;
    private TextView weChatIDView;
    private String callPhone;
    private String weChatID;

    public ShowAdOwnerContactsDialog(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_show_ad_owner_contacts, null);
        callPhoneView = view.findViewById(R.id.callPhone_TextView_ShowAdOwnerContactsDialog);
        weChatIDView = view.findViewById(R.id.weChatID_TextView_ShowAdOwnerContactsDialog);
        TextView cancelView = view.findViewById(R.id.cancel_TextView_ShowAdOwnerContactsDialog);
        cancelView.setOnClickListener(v -> dismiss());
        setContentView(view);
        DialogHelper.initDialogShowStyleWrapContent(this, Gravity.CENTER);
    }

    public void setCallPhone(String callPhone) {
        this.callPhone = callPhone;
    }

    public void setWeChatID(String weChatID) {
        this.weChatID = weChatID;
    }

    @Override
    public void show() {
        super.show();
        //设置对应点击响应事件
        if (!TextUtils.isEmpty(callPhone)) {
            callPhoneView.setOnClickListener(v -> {
                //打电话
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + callPhone));
                // NEW_TASK lets the start succeed when the dialog's context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            });
        }
        if (!TextUtils.isEmpty(weChatID)) {
            weChatIDView.setOnClickListener(v -> {
                //复制微信
                setContentIntoClipboard(getContext().getString(R.string.we_chat_id), weChatID);
            });
        }
    }

    private void setContentIntoClipboard(String label, String text) {
        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService can return null, and that case shows the failure toast.
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
            TrbToast.show(String.format(Locale.getDefault(), "复制%s成功", label));
        } else {
            TrbToast.show(String.format(Locale.getDefault(), "复制%s失败", label));
        }
    }
}
