/*
 * Checks the install when root can't be obtained. After the usual start and a tap, the result
 * dialog must carry the failure title and a message that begins with the no-root text.
 */
package com.caltevan.busybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Install on a phone without root: the pom's unrooted-phone execution runs this with no su on PATH. */
@RunWith(RobolectricTestRunner.class)
public class UnrootedPhoneTest
{
	@Test
	public void installWithoutSuReportsNoRoot() throws Exception
	{
		MainActivity activity = MainActivityTest.start();
		MainActivityTest.tap(activity);
		
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("安装失败", shadowOf(dialog).getTitle());
		// Only the start of the message is compared, so any text after it is left unchecked.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("无法获取Root权限"));
	}
}
