/*
 * Wraps a Dialog that shows the publish progress layout and keeps its ProgressBar, so callers can
 * show the dialog and set the bar's progress.
 */
package com.sytalor.www.publish;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.sytalor.www.R;

public class PublishPressDialog {
	public final Dialog dialog;
	public final ProgressBar progressBar;
	
	public PublishPressDialog(Context context) {
		dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_publish_progress);
		
		// Found only after setContentView, since the bar lives in that layout.
		progressBar = dialog.findViewById(R.id.progressBar_PublishProgressDialog);
	}
}
