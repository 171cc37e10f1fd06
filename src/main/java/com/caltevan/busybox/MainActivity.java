/*
 * Unpacks bundled asset files into a folder beside the app's data directory on a background
 * thread, then lets the user install a CPU-matched busybox binary into /system/xbin through a root
 * shell. The unpack thread posts message 1 to mHandler, which hides the progress dialog and shows
 * the install button; a click posts message 2, which runs the install on the main thread.
 * strResDir is set by ExtractFile and read by CopyBusyboxToSystem, and the hidden button keeps
 * that order. Every install outcome ends in a non-cancelable dialog whose button re-enables the
 * install button and closes the activity.
 */
package com.caltevan.busybox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MainActivity extends Activity
{
	/**
	 * Names the resource folder; ExtractFile builds strResDir from it before lowercasing it, so
	 * the folder on disk keeps this exact case.
	 */
	public String strProjName = "MirrorTool";
	/**
	 * Asset folder to unpack; lowercased in ExtractFile before the copy starts.
	 */
	public String strAssetDir = "res";
	/**
	 * Absolute folder ending in a slash; the install step reads the binary named arm, mips or x86
	 * from it.
	 */
	public String strResDir = "";
	public boolean bExit = false;
	public Utils myUtils = null;
	
	public Button btnInstall = null;
	public MyProgerssDialog myProgerssDlg = null;
	/**
	 * Guards against repeated clicks: set on the first click and cleared only by the result
	 * dialog's button.
	 */
	private boolean bClick = false;
	/**
	 * Raw processor name from /proc/cpuinfo, appended to failure messages.
	 */
	public String strCpuName = "";
	
	/**
	 * Created with the looper of the constructing thread, so message 2 runs the install on the UI
	 * thread while message 1 arrives from the unpack thread in Utils.
	 */
	public Handler mHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case 1:
				{
					myProgerssDlg.hideProgerssDlg();
					if (btnInstall != null)
						btnInstall.setVisibility(View.VISIBLE);
					break;
				}
				case 2:
				{
					try 
					{
						// An IOException here means su could not be started or written to, so it
						// is reported as a root failure.
						CopyBusyboxToSystem();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
						ShowMessage("安装失败", "无法获取Root权限，请检查是否被手机安全中心自动拦截，或联系技术员协助处理！\n" + strCpuName);
					}
					
					break;
				}
				default:
					break;
			}
			
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, since window features cannot be requested once content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		myUtils = new Utils(this);
		// The unpack thread's completion message is only handled after onCreate returns, by which
		// time myProgerssDlg below exists.
		ExtractFile();
		
		btnInstall = findViewById(R.id.btn_install);
		if (btnInstall != null)
		{
			// Hidden until message 1 arrives, so installation cannot start before the binaries are
			// unpacked.
			btnInstall.setVisibility(View.INVISIBLE);
			btnInstall.setOnClickListener
			(
				new View.OnClickListener()
				{
					public void onClick(View v) 
					{
						if (bClick == false)
						{
							bClick = true;
							btnInstall.setBackgroundColor(Color.parseColor("#a7a9aa"));
							Message message = new Message();
							message.what = 2;
							mHandler.sendMessage(message);
						}
					}
				}
			);
		}
		
		myProgerssDlg = new MyProgerssDialog(MainActivity.this);
		myProgerssDlg.showProgerssDlg();
	}
	
	public void onDestroy()
	{
		Log.i("java", "MainAcivity::onDestroy()...");
		
		bExit = true;
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        return super.onKeyDown(keyCode, event);
    }
	
	public void ExtractFile()
	{
		// Example: if getFilesDir() is /data/data/pkg/files, this gives
		// /data/data/pkg/MirrorTool/.
		strResDir = getFilesDir().getParent() + "/" + strProjName + "/";
		
		Log.e("java", "资源目录：" + strResDir);
		
		strProjName = strProjName.toLowerCase();
		strAssetDir = strAssetDir.toLowerCase();
		
		final Thread thread = new Thread
		(
			new Runnable()
			{
				public void run()
				{
					myUtils.unpackOnSdCard(strAssetDir, strResDir);
				}
			}
		);
		thread.start();
	}
	
	/**
	 * Maps the CPU name to a binary name, feeds shell commands to a su process that remounts
	 * /system writable, copies that binary to /system/xbin/busybox, makes it executable and
	 * remounts read-only, then runs the installed file. Returns true only when its output contains
	 * "busybox v". An IOException propagates to the handler, which shows its own failure dialog;
	 * other outcomes show one here.
	 */
	private boolean CopyBusyboxToSystem() throws IOException
	{
		String strCpu = getCpuName();
		strCpuName = strCpu;
		Log.e("java", "CPU：" + strCpuName);
		
		strCpu = strCpu.toLowerCase();
		// Substring tests in order: "ARMv7 Processor rev 2" lowercases to contain "arm" and picks
		// arm; anything unmatched, including the empty name returned when no Processor line
		// exists, falls back to arm.
		if (strCpu.indexOf("arm") != -1)
		{
			strCpu = "arm";
			Log.e("java", "ARM");
		}
		else if (strCpu.indexOf("mips") != -1)
		{
			strCpu = "mips";
			Log.e("java", "MIPS");
		}
		else if (strCpu.indexOf("x86") != -1)
		{
			strCpu = "x86";
			Log.e("java", "X86");
		}
		else
		{
			strCpu = "arm";
			Log.e("java", "Other");
		}
		
		DataOutputStream os 	= null;
		Process process 	= null;
		 
		try 
		{
			process = Runtime.getRuntime().exec("su");
			if (process == null)
			{
				ShowMessage("安装失败", "无法获取Root权限，请检查是否被手机安全中心自动拦截，或联系技术员协助处理！\n" + strCpuName);
				return false;
			}
			
			// Commands run in the root shell in the order written; the final exit lets waitFor
			// return.
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 /system\n");
			os.writeBytes("mkdir /system/xbin\n");
			os.writeBytes("cat " + strResDir + strCpu + " > /system/xbin/busybox\n");
			os.writeBytes("chmod 755 /system/xbin/busybox\n");
			os.writeBytes("mount -o remount,ro -t yaffs2 /dev/block/mtdblock3 /system\n");
			os.writeBytes("exit\n");
			os.flush();
			// Waiting here ensures the copy and chmod are done before the binary is run below.
			process.waitFor();
			
			// Run with no arguments, busybox prints a banner starting with its version; ExecCmd
			// returns "" on any failure, which fails the check below.
			String strRes = ExecCmd("/system/xbin/busybox");
			Log.e("镜像检测", "结果：" + strRes);
			
			if (strRes.toLowerCase().indexOf("busybox v") != -1)
			{
				ShowMessage("安装成功", "恭喜您，安装成功了！");
				return true;
			}
			else
			{
				ShowMessage("安装失败", "请到应用商店下载【BusyBox工具箱】进行安装，或联系技术员协助处理！\n" + strCpuName);				
				return false;
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			ShowMessage("安装失败", "请到应用商店下载【BusyBox工具箱】进行安装，或联系技术员协助处理！\n" + strCpuName);
		}
		finally
		{
			try 
			{
				// Runs on every path out of the try, including the early return when process is
				// null.
				if (os != null)
				{
					os.close();
			    }
				if (process != null)
				{
					process.destroy();
			    }
		    } 
			catch (Exception e) 
			{
				e.printStackTrace();
		    }
		}
		
		return false;
	}
	
	/**
	 * Runs the command without a shell, reads its standard output in 4096-char chunks until end of
	 * stream, waits for exit and returns the text. Standard error is not read. Returns "" if the
	 * command cannot start or reading fails.
	 */
	private String ExecCmd(String strCmd)
	{
		Process process 	= null;
		BufferedReader buf	= null;
		try
		{
			process = Runtime.getRuntime().exec(strCmd);
			if (process != null)
			{
		        buf = new BufferedReader(new InputStreamReader(process.getInputStream()));
		        
		        char chars[] = new char[4096];
		        StringBuffer result = new StringBuffer();
		        for (;;)
		        {		  
		        	int len = buf.read(chars);
		            // read returns -1 at end of stream; buf is nulled so the finally block does
		            // not close it again.
		            if (len <= 0)
		            {
		            	buf.close();
		                buf = null;
		                break;
		            }
		            
		            result.append(chars, 0, len);
		        }
		        process.waitFor();
		        return result.toString();
			}
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try 
			{
				if (buf != null)
				{
					buf.close();
			    }
				if (process != null)
				{
					process.destroy();
			    }
		    } 
			catch (Exception e) 
			{
				e.printStackTrace();
		    }
		}
		
	    return "";
	}
	
	/**
	 * Non-cancelable, so the only way out is the button, which restores the install button's
	 * colour, clears bClick and finishes the activity.
	 */
	private void ShowMessage(String strTitle, String strMessage)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(strTitle).setMessage(strMessage).setPositiveButton
		(
			"确定", 
			new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
    			{
					btnInstall.setBackgroundColor(Color.parseColor("#2dabe6"));
					bClick = false;
    				finish();
    			}
    		}
		);
		builder.setCancelable(false);
		builder.show();
	}
	
	/**
	 * 获取当前cpu的名字
	 */
	private static String getCpuName()
	{
		BufferedReader br = null;
		try
		{
			FileReader fr = new FileReader("/proc/cpuinfo");
			br = new BufferedReader(fr);		
			String text = br.readLine();
			while(text!=null){
				// Splits at the first colon followed by whitespace, so "Processor : ARMv7 rev 2"
				// gives key and value and the first key containing "Processor" wins; lines without
				// such a separator give one element and are skipped.
				String[] array = text.split(":\\s+", 2); //$NON-NLS-1$
				if(array.length == 2) {
					if(array[0].indexOf("Processor")!=-1) {
						return array[1]; //$NON-NLS-1$
					}
				}
				
				text = br.readLine();
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try 
			{
				if (br != null)
				{
					br.close();
				}
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		// Reached when no line matches or the file cannot be read.
		return ""; //$NON-NLS-1$
	}
}
