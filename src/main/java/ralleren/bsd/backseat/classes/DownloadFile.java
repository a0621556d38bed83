/*
 * Downloads an APK from the URL passed to execute, then tries to install it over the running app.
 * onPreExecute shows a percent progress dialog and status on the UI thread. doInBackground streams
 * the file into backseat.apk under the app's files directory and publishes whole-percent progress.
 * onPostExecute dismisses the dialog, rejects an APK whose signatures differ from the installed
 * app's, and runs pm install through su on a worker thread, opening the system installer if that
 * exits non-zero. The progress and file fields carry state from one step to the next.
 */
package ralleren.bsd.backseat.classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.interfaces.ExceptionListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class DownloadFile extends AsyncTask<String, Integer, String>{
	Context context;
	ProgressDialog progress;
	File file;
	ExceptionListener exceptionListener;
	
	public DownloadFile(Context c,ExceptionListener exceptionListener) {
		super();
		this.context = c;
		this.exceptionListener = exceptionListener;
	}
	
	@Override
    protected void onPreExecute() {
        try{
        	super.onPreExecute();
            
            /*Create the progress bar to show downloading*/
            progress = new ProgressDialog(context);
            progress.setTitle(context.getString(R.string.downloading));
            progress.setMessage(context.getString(R.string.downloadingFile));
            progress.setIndeterminate(false); //To show % progress
            progress.setCancelable(false);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.show();
            
            BackSeatStatus.statusMsg = context.getResources().getString(R.string.downloadingFile);
        	if (MainActivity.getInstance()!=null) {
        		MainActivity.getInstance().pimStatusUpdate();
			}
        }
		catch(Exception e){
			// Errors here are logged, not rethrown, so doInBackground still runs afterwards.
			StaticDeclarations.IS_STATUS_UPDATE_CALL_ON_CREATE = true;
			String errMessage="[Exception in DownloadFile:onPreExecute] \n"+"["+e.getLocalizedMessage()+"]";
			StaticFunctions.WriteinLogFile("DownloadFile", errMessage+"\n");
			if (progress!=null) {
				progress.dismiss();
			}
		}
    }
	
	@Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        int fileLength ;
        try {
        	// the app's own folder: no other app can swap the apk between the signature check and the install
        	File folder = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        	// mkdir creates only the last level; getFilesDir already ensures its own directory
        	// exists.
        	if (!folder.exists() || !folder.isDirectory()) {
        		folder.mkdir();					       
        	}
        	file = new File(folder,"backseat.apk");
        	
        	// Deleting the previous APK first means that, if the connection fails before the
        	// output stream opens, onPostExecute finds no file and skips installation.
        	if (file.exists()) {
        		file.delete();
			}
        	URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            
            // Returns -1 when the server sends no length; the progress step then reports 0
            // throughout.
            fileLength = connection.getContentLength();
            Log.d("DownloadFilesTask","Length of file: " + fileLength/1000+"Kbytes");
            // download the file
            input = new BufferedInputStream(url.openStream());

            output = new FileOutputStream(file);

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            int previousProgress = -1;
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                int downloadProgress = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
                // Publishing only when the percent changes keeps the many 1024-byte reads from
                // flooding the UI thread.
                if (previousProgress != downloadProgress) {
                	publishProgress(downloadProgress);
                	previousProgress = downloadProgress;
				}
                
                output.write(data, 0, count);
            }
            input.close();
            output.flush();
            output.close();
            connection.disconnect();
            return null;
        } catch (IOException e) {
        	StaticDeclarations.IS_STATUS_UPDATE_CALL_ON_CREATE = true;
        	progress.dismiss();
    		
    		StackTraceElement elem = Thread.currentThread().getStackTrace()[0];
    		String errMessage = "Failed To Download"+"\n["+e.getLocalizedMessage()+"]";
    		StaticFunctions.WriteinLogFile("DownloadFile", errMessage+"\n");
        }
        // The result is always null; onPostExecute decides whether to install only from whether
        // the file exists.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        BackSeatStatus.statusMsg = context.getResources().getString(R.string.downloadingFile);
    	// Runs on the UI thread; values[0] is the percent computed in doInBackground.
    	progress.setProgress(values[0]);
    }
    
    @Override
    protected void onPostExecute(String result) {
	
    	if (progress != null) {
            progress.dismiss();
    	}
    	// A missing file, for example when the download failed before the stream opened, ends here
    	// with no status change.
    	if(file!=null && file.exists()){
    		 try {    			 
    			 // An unsigned, unreadable or differently signed APK is deleted and reported
    			 // without being installed.
    			 if (!hasSameSignatureAsApp(file)) {
    				 StaticFunctions.WriteinLogFile("DownloadFile", "Downloaded apk is not signed with the app certificate\n");
    				 StaticFunctions.showToast("Apk installation failed", Toast.LENGTH_SHORT);
    				 BackSeatStatus.statusMsg = context.getResources().getString(R.string.app_installation_failed_msg);
    				 if (MainActivity.getInstance()!=null) {
    					 MainActivity.getInstance().pimStatusUpdate();
    				 }
    				 file.delete();
    				 return;
    			 }
    			 BackSeatStatus.statusMsg = context.getResources().getString(R.string.installing_new_app);
     	    	if (MainActivity.getInstance()!=null) {
     	    		MainActivity.getInstance().pimStatusUpdate();
    				}
    			 
	    			// -r replaces the installed package in place and -t permits test-only
	    			// packages.
	    			String script = "pm install -t -r "+file.getAbsolutePath();
		    		
	    			// Install silently through a root shell, waiting for it off the UI thread
	    			final Process proc = Runtime.getRuntime().exec(new String[] { "su", "-c", script });
	    			new Thread(new Runnable() {
	    				@Override
	    				public void run() {
			    			try {
				    			// waitFor blocks this worker, not the UI thread, until the root
				    			// shell exits.
				    			proc.waitFor();
	   
				    			if (proc.exitValue() != 0) {
								    // Silent install failed: fall back to the system installer
									StaticFunctions.showToast("Apk installation failed", Toast.LENGTH_SHORT);
									BackSeatStatus.statusMsg = context.getResources().getString(R.string.app_installation_failed_msg);
							    	if (MainActivity.getInstance()!=null) {
							    		MainActivity.getInstance().pimStatusUpdate();
									}
					  	
								  	// getUriForFile throws IllegalArgumentException if the file
								  	// lies outside the provider's configured paths; the catch
								  	// below only logs it.
								  	Uri photoURI= FileProvider.getUriForFile(context,"ralleren.backseat.diamondtaxi.provider", file);
		    		    
					    		    Intent intent = new Intent(Intent.ACTION_VIEW,photoURI);
					    		    intent.setDataAndType(photoURI, "application/vnd.android.package-archive");
					    		    // setFlags replaces all flags, so it must come before
					    		    // addFlags; NEW_TASK lets startActivity work from a
					    		    // non-Activity context.
					    		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    		    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					    		    context.startActivity(intent);
								}
			    			} catch (Exception e) {
			    				StaticFunctions.WriteinLogFile("DownloadFile", "[Exception in DownloadFile:onPostExecute:install] \n[" + e.getLocalizedMessage() + "]\n");
			    			}
	    				}
	    			}).start();

				} catch (Exception e) {
					StaticDeclarations.IS_STATUS_UPDATE_CALL_ON_CREATE = true;
					String errMessage="[Exception in DownloadFile:onPostExecute] \n"+"["+e.getLocalizedMessage()+"]";
					StaticFunctions.WriteinLogFile("DownloadFile", errMessage+"\n");
					StaticFunctions.showToast(errMessage,Toast.LENGTH_LONG);
				}
    	}
    }

    /**
     * Returns false when the archive cannot be parsed or carries no signatures.
     */
    private boolean hasSameSignatureAsApp(File apk) throws PackageManager.NameNotFoundException {
    	PackageManager pm = context.getPackageManager();
    	PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    	if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
    		return false;
    	}
    	PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
    	// Arrays.equals needs the same signatures in the same order, each compared with
    	// Signature.equals. A missing own package throws NameNotFoundException, which the catch in
    	// onPostExecute handles.
    	return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
    }
}
