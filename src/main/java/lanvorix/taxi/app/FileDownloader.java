/*
 * Downloads a URL to a local file on its own thread, optionally showing a horizontal progress
 * dialog, and hands the file path to a listener when the copy finishes. The constructor builds and
 * shows the dialog, so with progress on it must be called on the UI thread. run streams the body
 * into the file and posts percentages through publishProgress. Then, on the UI thread, it
 * dismisses the dialog and calls the listener only if the whole copy succeeded.
 */
package lanvorix.taxi.app;

import android.app.ProgressDialog;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader extends Thread{
	String path;
	private String file_url;
	private ProgressDialog mProgressDialog;
	private OnCustomerImgReceivedListener listener;
	private boolean show_progress;
	/**
	 * Set only after both streams close without error, and read later by the runnable posted to
	 * the UI thread.
	 */
	private boolean downloaded;
	
	public FileDownloader(String url, String path, boolean show_progress, OnCustomerImgReceivedListener listener){
		
		this.listener = listener;
		this.path = path;
		this.file_url = url;
		this.show_progress = show_progress;
		if(show_progress){
			mProgressDialog = new ProgressDialog(MainActivity.getActivity());
			mProgressDialog.setMessage(MainActivity.getActivity().getString(R.string.donwloading_version));
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.show();
		}
		
	}
	
	@Override
	public void run() {
		int count;
		try {
			URL url = new URL(file_url);
			URLConnection conection = url.openConnection();
			conection.connect();

			// this will be useful so that you can show a tipical 0-100%
			// progress bar
			int lenghtOfFile = conection.getContentLength();

			// download the file; the streams close however it ends
			try (InputStream input = new BufferedInputStream(url.openStream());
					OutputStream output = new FileOutputStream(path)) {

				byte data[] = new byte[1024];

				long total = 0;
			
				while ((count = input.read(data)) != -1) {
				
					// total is a long, so total*100 cannot overflow for large files; for example,
					// 2048 of 8192 bytes gives 25.
					total += count;
				
					// without a content length there is no share to show
					if (lenghtOfFile > 0)
						publishProgress((int)(total*100/lenghtOfFile));

					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();
			}
			downloaded = true;


		} catch (Exception e) {
			e.printStackTrace();
		}
		MainActivity.getActivity().runOnUiThread(new Runnable(){
			

			@Override
			public void run() {
				if(show_progress){
					mProgressDialog.dismiss();
				}
				// only a whole file is handed on
				if(listener != null && downloaded){
					listener.onCustomerImgReceived(path);
				}
			}
			
		});
		
	}
	
	/**
	 * Does nothing when show_progress is false, since the dialog is then null.
	 */
	private void publishProgress(final int progress) {
		if(show_progress){
			MainActivity.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mProgressDialog.setProgress(progress);

				}
			});
		}
	}

}
