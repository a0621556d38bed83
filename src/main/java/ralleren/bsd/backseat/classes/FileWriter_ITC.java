/*
 * Queues log lines from any thread and writes them on this worker thread to per-name text files
 * under BackseatLogs on external storage. WriteinLogFile timestamps each message, stores it as
 * name^message in a static list shared by every instance, and notifies. run waits on that list
 * while it is empty and otherwise writes and clears the whole batch, all while holding the lock.
 * The loop continues only while BackSeatService.serviceRunning is true.
 */
package ralleren.bsd.backseat.classes;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.services.BackSeatService;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class FileWriter_ITC extends Thread{
	
	private static final ArrayList<String> msgs_to_log = new ArrayList<String>();
	private static File FileDocDirectoryPath;
	private Context context;
	
	public FileWriter_ITC(Context context) {
		this.context = context;
	}
	
	
	public void run() {
			while (BackSeatService.serviceRunning) {
				synchronized (msgs_to_log) {
					if (msgs_to_log.isEmpty()) {
						try {
							msgs_to_log.notifyAll();
							msgs_to_log.wait();
						} catch (InterruptedException e) {
							Log.w("FileWriter", "wait on msgs_to_log interrupted");
						}
					} else {
						try{

							for (String filename_and_msg: msgs_to_log) {
								// Splitting with limit 2 at the first caret keeps any caret inside
								// the message; the backslash escapes ^, which is a regex anchor.
								String filename=filename_and_msg.split("\\"+String.valueOf('^'), 2)[0];
								String logmsg=filename_and_msg.split("\\"+String.valueOf('^'), 2)[1];
								writeLogFile(filename, logmsg);
							}
							msgs_to_log.clear();
						}
						catch(Exception e){}
					}
					super.run();
				}
			}
	}
	
	public void WriteinLogFile(String filename, String msg) {
		synchronized (msgs_to_log) {
			String timed_message = StaticFunctions.get_HHMMSSsss() + " - " + msg;
			msgs_to_log.add(filename+"^"+timed_message);
			msgs_to_log.notifyAll();
		}
	}
	
	private void writeLogFile(String filename, String msg) {
		String filename_=filename+"_Logs.txt";
		SetDirectoryPath();
		File file = new File(FileDocDirectoryPath, filename_);
		FileWriter out = null;
		try {
			if (file.exists()) {
				// Example: a log of 1,200,000 bytes is over the cap, so only its last 700,000
				// chars (cap minus modLogSize) are rewritten before the new message is appended.
				// The size check counts bytes while keep counts chars.
				int maxAllowedLogSize = 1000000;
				int modLogSize = 300000;
					
				if (file.length() < maxAllowedLogSize) {
					out = new FileWriter(file, true);
				} 
				else {
					// Keep only the newer part of an oversized log
					char[] buffer = new char[maxAllowedLogSize];
					FileReader reader = new FileReader(file);
					StringBuilder content = new StringBuilder();
					try {
						int n;
						while ((n = reader.read(buffer)) != -1) {
							content.append(buffer, 0, n);
						}
					} finally {
						reader.close();
					}
					int keep = Math.min(content.length(), maxAllowedLogSize-modLogSize);
					out = new FileWriter(file, false);
					out.write(content.toString(), content.length()-keep, keep);
				}
			} else {
				out = new FileWriter(file, false);
			}
			// Each entry is preceded by a blank line.
			out.write("\n\n" + msg);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void SetDirectoryPath() {
		FileDocDirectoryPath = new File(Environment.getExternalStorageDirectory() + "/BackseatLogs/");
		if (!(FileDocDirectoryPath.exists() && FileDocDirectoryPath.isDirectory())) {
			FileDocDirectoryPath.mkdir();
		}
	}
	
	/**
	 * FileDocDirectoryPath is set only by a write, so this returns null before the first log write
	 * in the process, or when the folder is empty.
	 */
	public static File[] getAllFiles() {
		if (FileDocDirectoryPath!=null && FileDocDirectoryPath.list()!=null && FileDocDirectoryPath.list().length>0)
			return FileDocDirectoryPath.listFiles();
		return null;
	}
}
