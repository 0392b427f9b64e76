/*
 * Asks the server whether a file is already there and uploads it when the answer is anything but
 * FOUND and saving was requested. When started as a thread, run calls check, check passes the
 * response body to onPostExecute, and that may start a FileUpload.
 */
package sounds;

import lanvorix.taxi.app.FileUpload;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Checks a file's url with the server and uploads the file if asked to and the server lacks it.
 */
public class Mp3Checker extends Thread{

	private String filepath;
	private boolean save;
	private String url;

	public Mp3Checker(boolean save, String url, String filepath){
		
		this.save = save;
		this.url = url;
		this.filepath = filepath;
	}
	
	@Override
	public void run() {
		check(url);
	}
	
	/**
	 * The url must already carry a query string, since "&q=check" is appended; for example
	 * "...?f=a" becomes "...?f=a&q=check". Any request failure leaves result null. Called directly
	 * rather than through start, this blocks the caller's thread.
	 */
	public void check(String url){
		
		String result = null;
		
		HttpClient httpclient = new DefaultHttpClient();
		try {

	        HttpGet httpget = new HttpGet(url+"&q=check");

	        HttpResponse response = httpclient.execute(httpget);

	        result = EntityUtils.toString(response.getEntity(), "UTF-8");
	    }
		catch (ClientProtocolException e) {
	        e.printStackTrace();
	    }
		catch (IOException e) {
	        e.printStackTrace();
	    } catch (IllegalArgumentException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on failure, so the client's connections are closed either way.
			httpclient.getConnectionManager().shutdown();
		}
		
		onPostExecute(result);
	}
	
	protected void onPostExecute(String result) {

		// no answer from the check request: nothing to decide on
		if(result != null && !result.equals("FOUND"))
			if(save){
				// Reached only with a non-null answer other than "FOUND" and save set.
				uploadFile(url, filepath);
			}
	}

	public static void uploadFile(String url, String filepath){
		try {
			// Starts a separate upload to the same url with "&q=save". Errors while starting it
			// are printed, not rethrown.
			new FileUpload(url+"&q=save", filepath).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
