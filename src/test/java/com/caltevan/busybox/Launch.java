/*
 * Drives MainActivity through start, unpack, a tap on Install and OK, printing what appears on
 * screen instead of asserting it. It reuses MainActivityTest.start and tap, so the unpack has
 * finished and Install is visible before anything is printed. After the tap it prints the result
 * dialog's title and message, then clicks OK and reports whether the activity is finishing.
 */
package com.caltevan.busybox;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs MainActivity in Robolectric and prints what a person sees. Run it with
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void start() throws Exception
	{
		MainActivity activity = MainActivityTest.start();
		// The latest dialog after start is the loading dialog; MainActivityTest expects it to be
		// closed once Install is visible.
		Dialog loading = ShadowDialog.getLatestDialog();
		
		System.out.println("Loading dialog: " + ((TextView)loading.findViewById(R.id.progress_dialog_txt)).getText() + (loading.isShowing() ? " (showing)" : " (closed)"));
		System.out.println("Button: " + activity.btnInstall.getText() + (activity.btnInstall.isShown() ? " (shown)" : " (hidden)"));
		File[] files = new File(activity.strResDir).listFiles();
		// listFiles gives no fixed order, so sorting keeps the printed list the same from run to
		// run.
		Arrays.sort(files);
		for (File file : files)
			System.out.println(activity.strResDir + file.getName() + ": " + file.length() + " bytes");
		
		MainActivityTest.tap(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the OK click posted, so isFinishing reflects what
		// the dialog's handler did.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Activity finishing after OK: " + activity.isFinishing());
	}
}
