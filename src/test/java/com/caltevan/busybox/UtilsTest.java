/*
 * Unit tests for the Utils helpers: MD5 formatting, reading GBK text, looking up local files and
 * the SD card check. Utils is built from an activity that is created but never set up, so no
 * unpack or dialogs start during these tests. Files are written into the application's files
 * directory, and the storage state is set through ShadowEnvironment.
 */
package com.caltevan.busybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
	private static Utils utils()
	{
		return new Utils(Robolectric.buildActivity(MainActivity.class).get());
	}
	
	@Test
	public void md5HasLeadingZerosPaddedTo32Digits()
	{
		// A hash whose hex form begins with zeros must keep them, so the result is still 32 digits
		// long.
		assertEquals("005d097029493555c0126da8be11093d", Utils.getMd5Hash("busybox46"));
	}
	
	@Test
	public void getStringReadsGbkLineByLine()
	{
		// The CRLF in the input comes back as a plain newline, and a newline is added after the
		// last line even though the input has none.
		byte[] gbk = {(byte)0xd6, (byte)0xd0, (byte)0xce, (byte)0xc4, '\r', '\n', 'a', 'b'};
		assertEquals("中文\nab\n", utils().getString(new ByteArrayInputStream(gbk)));
	}
	
	@Test
	public void localFilesAreReadAndMissingOnesGiveEmptyUrlOrNull() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		File url = new File(context.getFilesDir(), "url");
		Files.write(url.toPath(), "http://localhost/\n".getBytes());
		
		assertEquals("http://localhost/\n", utils().getUrl(url.getPath()));
		// tryToGetLocalFile looks the name up in the context's files directory, which is where url
		// was written.
		assertNotNull(Utils.tryToGetLocalFile(context, "url"));
		// A missing file gives an empty string from getUrl but null from tryToGetLocalFile.
		assertEquals("", utils().getUrl(url.getPath() + ".missing"));
		assertNull(Utils.tryToGetLocalFile(context, "url.missing"));
	}
	
	@Test
	public void sdCardFollowsStorageState()
	{
		// ShadowEnvironment sets the state that Environment reports, so both outcomes are checked
		// in one run.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(utils().isSdCardAvailable());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(utils().isSdCardAvailable());
	}
}
