/*
 * Helpers for MainActivity: unpackOnSdCard creates the target folder, copies the asset tree into
 * it when the stored version file differs from the bundled raw version resource, then posts
 * message 1 to the activity's handler. copyToMyDir walks the assets recursively, lowercasing each
 * relative path it writes. getString reads text as GBK and is shared by IsUpdate and getUrl. The
 * static helpers open a private app file or hash a string.
 */
package com.caltevan.busybox;

import android.content.Context;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils 
{
	private MainActivity mActivity;
	
	public Utils(MainActivity activity)
	{
		this.mActivity = activity;
	}
	
	//检测Sd卡是否存在
	public boolean isSdCardAvailable()  
    {  
		// True only when the state equals MEDIA_MOUNTED; a read-only mount reports a different
		// state and counts as unavailable.
		boolean bRet = true;
		String state = Environment.getExternalStorageState();
		if (state.compareTo(Environment.MEDIA_MOUNTED) != 0)
		{
			Log.e("Warning", "SD卡不存在...");
			bRet = false;
		}
        return bRet; 
    }
	
	//把仓库的文件拷贝到指定目录
	public void unpackOnSdCard(String strAssetDir, String strResDir)
	{
		File fileDir = new File(strResDir);
		if (fileDir.exists() && !fileDir.isDirectory()) 
		{ 
			// Only logged; processing continues and the copy is still attempted.
			Log.e("JAVA", "resources file exists and is not a directory on SD Card"); 
		}
		if (!fileDir.exists()) 
		{
			if (!fileDir.mkdirs())
				Log.i("JAVA", "创建根目录：" + strResDir);
		}			
		
		// Copies when the version differs or cannot be read; an identical stored version skips the
		// copy.
		if (IsUpdate(strResDir + "version"))
			copyToMyDir(strAssetDir, "", strResDir);
		
		// Sent whether or not the copy ran; the handler then hides the progress dialog and shows
		// the install button.
		Message message = new Message();
		message.what = 1;
		mActivity.mHandler.sendMessage(message);
	}
	
	//比较两个version是否相同
	public boolean IsUpdate(String strVerFile)
	{
		// Returns false only when the file exists, both reads succeed and the texts match after
		// getString normalises line endings to \n; a missing file or any exception keeps true and
		// forces a copy.
		boolean bRet = true;
		
		File fileDir = new File(strVerFile);
		if (fileDir.exists() && !fileDir.isDirectory()) 
		{ 
			try
			{
				InputStream inputStreamOld = new FileInputStream(fileDir);
				String strVerOld = getString(inputStreamOld);
				inputStreamOld.close();
				
	    		InputStream inputStream = mActivity.getResources().openRawResource(R.raw.version);
	    		String strVer = getString(inputStream);
	    		inputStream.close();
	    		
				if (strVerOld.equals(strVer))
					bRet = false;
			}
			catch (Exception e)
			{
				Log.e("JAVA", "new FileInputStream(" + fileDir + ") error");
			}
		}
		
		return bRet;
	}
	
	/**
	 * strAssetDir is the asset path to list, strResDir the relative output path so far (empty at
	 * the top, else ending in a slash) and strResRoot the absolute root. An entry with an empty
	 * listing is copied as a file; otherwise a lowercased subfolder is created and the method
	 * recurses. Example: asset res/bin/ARM is written to root + "bin/arm". Each recursive call
	 * catches its own exceptions, so a failure stops only the remaining entries at that level.
	 */
	public void copyToMyDir(String strAssetDir, String strResDir, String strResRoot)
	{
		try 
		{
			String strfileNames[];
			strfileNames = mActivity.getAssets().list(strAssetDir);
			for (int i = 0; i < strfileNames.length; i++)
			{
				String strNewfile = strAssetDir + "/" + strfileNames[i];
				String strNewfileNames[] = mActivity.getAssets().list(strNewfile);
				
				if (strNewfileNames.length <= 0)
				{
					InputStream inputStream = mActivity.getAssets().open(strNewfile);
					
					String strFile = strResDir + strfileNames[i];
					strFile = strFile.toLowerCase();
					OutputStream outputStream = new FileOutputStream(strResRoot + strFile);
					
					byte[] b = new byte[4096];
		            int len;
		            while ((len = inputStream.read(b))>0) 
		            {
		            	outputStream.write(b, 0, len);
		            }
		            
		            outputStream.flush();
		            outputStream.close();
		            inputStream.close();
		            Log.i("JAVA", "拷贝文件：" + strNewfile);
				}
				else
				{
					String strNewResDir = strResDir + strfileNames[i] + "/";
					strNewResDir = strNewResDir.toLowerCase();
					
					File fileDirNew = new File(strResRoot + strNewResDir);
					if (!fileDirNew.exists()) 
					{
						if (!fileDirNew.mkdirs())
							Log.i("JAVA", "创建子目录：" + strNewResDir);
					}
					
					copyToMyDir(strNewfile, strNewResDir, strResRoot);
				}
			}
		} 
		catch (Exception e) 
		{
			Log.e("JAVA", "拷贝文件失败");
		}		
	}
	
	//从文件中获取Url
	public String getUrl(String strIniFile)
	{
		// Returns the whole file as GBK text with each line ending in \n, or "" if the path is
		// missing, a directory, or unreadable.
		String strUrl = "";
		File fileDir = new File(strIniFile);
		if (fileDir.exists() && !fileDir.isDirectory()) 
		{
			try
			{
				InputStream inputStreamOld = new FileInputStream(fileDir);
				strUrl = getString(inputStreamOld);
				inputStreamOld.close();
			}
			catch (Exception e)
			{
				Log.e("JAVA", "new FileInputStream(" + fileDir + ") error");
			}
		}
		
		return strUrl;
	}
	
	//按GBK编码逐行读取输入流
	public String getString(InputStream inputStream)
	{
		InputStreamReader inputStreamReader = null;
		try 
		{
			inputStreamReader = new InputStreamReader(inputStream, "gbk");
		} catch (UnsupportedEncodingException e1) 
		{
			e1.printStackTrace();
		}
		// Each line, including the last, gets a trailing \n, so "a\r\nb" yields "a\nb\n"; an I/O
		// error returns what was read so far, and the stream is left for the caller to close.
		BufferedReader reader = new BufferedReader(inputStreamReader);
		StringBuffer sb = new StringBuffer("");
		String line;
		try
		{
			while ((line = reader.readLine()) != null)
			{
				sb.append(line);
				sb.append("\n");
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return sb.toString();
	}
	
	/**
	 * Opens a file in the app's private files directory; returns null when it does not exist, so
	 * callers must check.
	 */
	public static FileInputStream tryToGetLocalFile(Context ctx, String filename) 
	{
        FileInputStream fis = null;
        try 
        {
            fis = ctx.openFileInput(filename);
        } catch (FileNotFoundException e) 
        {
            e.printStackTrace();
        }
        return fis;
    }
	
    /**
     * Encodes the input with the platform default charset, digests it and renders the 16 bytes as
     * lowercase hex. BigInteger drops leading zeros, so the loop pads to 32 digits: a digest
     * starting with byte 0x0a would otherwise print 31 characters. Returns null if MD5 is
     * unavailable.
     */
    public static String getMd5Hash(String input) 
    {
        try 
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input.getBytes());
            BigInteger number = new BigInteger(1, messageDigest);
            String md5 = number.toString(16);
            while (md5.length() < 32)
                md5 = "0" + md5;
            return md5;
        } catch (NoSuchAlgorithmException e) 
        {
            Log.e("MD5", e.getMessage());
            return null;
        }
    }
}
