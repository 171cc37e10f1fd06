/*
 * A Dialog with the progress_dialog style and layout whose image starts the loading animation as
 * soon as it is built; showProgerssDlg and hideProgerssDlg simply show and dismiss it.
 */
package com.caltevan.busybox;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.AnimationUtils;

/**
 * The loading dialog shown while the per-CPU files are unpacked: its image turns until
 * hideProgerssDlg closes it.
 */
public class MyProgerssDialog extends Dialog
{
	public MyProgerssDialog(Context context)
	{
		super(context, R.style.progress_dialog);
		setContentView(R.layout.progress_dialog);
		// The animation starts in the constructor, so it is already running before showProgerssDlg
		// is called.
		findViewById(R.id.progress_dialog_img).startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_dialog_progressbar));
	}
	
	public void showProgerssDlg()
	{
		show();
	}
	
	public void hideProgerssDlg()
	{
		dismiss();
	}
}
