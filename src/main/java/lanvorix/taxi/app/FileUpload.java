/*
 * Sends a file's bytes as the body of an HTTP POST on its own thread, typed
 * application/octet-stream. The work happens in run, so the caller starts the thread. The response
 * body is read in full and then dropped, and any failure only prints its stack trace.
 */
package lanvorix.taxi.app;

import java.io.File;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Uploads a file to the given address with a POST of its bytes.
 */
public class FileUpload extends Thread {

	private final String url;
	private final String filepath;

	public FileUpload(String url, String filepath) {
		this.url = url;
		this.filepath = filepath;
	}

	@Override
	public void run() {
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new FileEntity(new File(filepath), "application/octet-stream"));
			EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
