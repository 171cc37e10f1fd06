/*
 * Exercises MainActivity in Robolectric. start builds the activity and idles the main looper until
 * the background unpack makes Install visible; tap clicks Install and idles again so that posted
 * work runs. The tests compare the files in strResDir with the assets under res/, and change files
 * on disk to steer the next start or install. They check the outcome through the latest
 * AlertDialog's title and message and the button's background colour. The install tests use the
 * real /system/xbin/busybox path, so they rely on the rooted-device stub named in the class
 * comment.
 */
package com.caltevan.busybox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Start, unpack and install, each from MainActivity's start. The install uses stubs/rooted-device.sh. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Install target; tests delete it before a tap, so whether it exists afterwards shows whether
	 * that tap copied anything.
	 */
	private final File busybox = new File("/system/xbin/busybox");
	
	/** Runs the main looper until the unpack thread's message 1 shows Install, for at most ten seconds. */
	static MainActivity waitForInstall(MainActivity activity) throws InterruptedException
	{
		// 200 rounds of 50 ms give the ten-second bound; the loop stops as soon as the button is
		// visible, and the assert below fails the test if it never becomes visible.
		for (int i = 0; i < 200 && activity.btnInstall.getVisibility() != View.VISIBLE; i++)
		{
			Thread.sleep(50);
			// Sleeping alone isn't enough: in Robolectric the message posted by the unpack thread
			// is handled only when the main looper is idled.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, activity.btnInstall.getVisibility());
		return activity;
	}
	
	static MainActivity start() throws InterruptedException
	{
		// setup takes the activity through create, start and resume, which begins the unpack;
		// waitForInstall then waits for the unpack to finish.
		return waitForInstall(Robolectric.buildActivity(MainActivity.class).setup().get());
	}
	
	static void tap(MainActivity activity)
	{
		activity.btnInstall.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private static byte[] read(File file) throws IOException
	{
		return Files.readAllBytes(file.toPath());
	}
	
	private static byte[] asset(MainActivity activity, String name) throws IOException
	{
		return activity.getAssets().open("res/" + name).readAllBytes();
	}
	
	private static long alertDialogs()
	{
		// Counts every AlertDialog shown during the test, so a tap that opened another dialog
		// raises the count.
		return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog).count();
	}
	
	private static int colour(MainActivity activity)
	{
		// Reads the button colour that the install flow changes, so tests can tell its state after
		// a tap and after OK.
		return ((ColorDrawable)activity.btnInstall.getBackground()).getColor();
	}
	
	@Test
	public void loadingDialogShowsWhileUnpackingThenInstallShows() throws Exception
	{
		MainActivity activity;
		Dialog loading;
		// AssetManager.list is synchronized on the AssetManager: holding it keeps the unpack waiting.
		synchronized (RuntimeEnvironment.getApplication().getAssets())
		{
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			loading = ShadowDialog.getLatestDialog();
			// While the lock is held the unpack can't finish, so the loading dialog is checked
			// while it is still showing and Install is still invisible.
			assertTrue(loading instanceof MyProgerssDialog);
			assertTrue(loading.isShowing());
			assertTrue(loading.findViewById(R.id.progress_dialog_img).getAnimation() instanceof RotateAnimation);
			assertEquals(activity.getString(R.string.progressbar_dialog_txt), ((TextView)loading.findViewById(R.id.progress_dialog_txt)).getText().toString());
			assertEquals(View.INVISIBLE, activity.btnInstall.getVisibility());
			assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		}
		// Leaving the lock lets the unpack go on; once Install shows, the loading dialog must
		// already be closed.
		waitForInstall(activity);
		assertFalse(loading.isShowing());
		
		String[] names = {"arm", "mips", "version", "x86"};
		// Exactly these four files are unpacked, and each must match its asset byte for byte.
		assertEquals(names.length, new File(activity.strResDir).list().length);
		for (String name : names)
			assertArrayEquals(name, asset(activity, name), read(new File(activity.strResDir + name)));
	}
	
	@Test
	public void unpackCopiesAgainOnlyWhenStoredVersionDiffers() throws Exception
	{
		MainActivity activity = start();
		File x86 = new File(activity.strResDir + "x86");
		// Changing a copied file shows whether a later start copies it again.
		Files.write(x86.toPath(), "changed".getBytes());
		
		// With the stored version left alone, a restart must keep the changed file.
		start();
		assertEquals("changed", new String(read(x86)));
		
		// Writing a different stored version makes the next start copy every file again, which
		// restores x86 to its asset.
		Files.write(new File(activity.strResDir + "version").toPath(), "1.0\n".getBytes());
		start();
		assertArrayEquals(asset(activity, "x86"), read(x86));
	}
	
	@Test
	public void installCopiesArmBuildAndReportsSuccess() throws Exception
	{
		MainActivity activity = start();
		// Deleting it first proves that the copy checked below came from this tap.
		busybox.delete();
		tap(activity);
		
		// The arm build is the one installed, copied byte for byte and made executable.
		assertArrayEquals(read(new File(activity.strResDir + "arm")), read(busybox));
		assertTrue(busybox.canExecute());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("安装成功", shadowOf(dialog).getTitle());
		assertEquals("恭喜您，安装成功了！", shadowOf(dialog).getMessage());
		// Not cancelable, so back or a touch outside the dialog can't dismiss it.
		assertFalse(shadowOf(dialog).isCancelable());
	}
	
	@Test
	public void secondTapBeforeOkInstallsNothingMore() throws Exception
	{
		MainActivity activity = start();
		tap(activity);
		// After the first tap the button shows #a7a9aa while the result dialog is open.
		assertEquals(Color.parseColor("#a7a9aa"), colour(activity));
		busybox.delete();
		tap(activity);
		
		// The second tap before OK does nothing: no new copy appears and there is still only one
		// alert dialog.
		assertFalse(busybox.exists());
		assertEquals(1, alertDialogs());
	}
	
	@Test
	public void okRestoresButtonTakesTapsAgainAndClosesActivity() throws Exception
	{
		MainActivity activity = start();
		tap(activity);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		
		// OK restores #2dabe6 and finishes the activity, yet a later tap is taken again and shows
		// a second dialog.
		assertEquals(Color.parseColor("#2dabe6"), colour(activity));
		assertTrue(activity.isFinishing());
		tap(activity);
		assertEquals(2, alertDialogs());
	}
	
	@Test
	public void installOfNonBusyboxFileReportsFailure() throws Exception
	{
		MainActivity activity = start();
		// Replacing the arm build with a text file must lead to the failure title instead of
		// success.
		Files.write(new File(activity.strResDir + "arm").toPath(), "not busybox\n".getBytes());
		tap(activity);
		
		assertEquals("安装失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
