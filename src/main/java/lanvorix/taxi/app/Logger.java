/*
 * Builds a text listing of the stored log entries, shows it in a dialog, and copies the app
 * database file into the app's private files folder. logs walks the cursor from fetchLogs and
 * makes one line per row. showLogs shows that text and then copies the database with a
 * file-channel transfer.
 */
package lanvorix.taxi.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class Logger {
	public static void log(String tag,String message){
	}
	
	public static String logs(){
		String logs ="";
		Cursor db_results = MainActivity.getActivity().getDb_helper().fetchLogs();
		db_results.moveToFirst();
		while(!db_results.isAfterLast()){
			String date = (String) DateFormat.format("dd-MM-yyyy kk:mm:ss", db_results.getLong(db_results.getColumnIndex("date")));
			String tag = db_results.getString(db_results.getColumnIndex("tag"));
			
			// Each entry becomes a line "[dd-MM-yyyy kk:mm:ss] TAG : message", with the tag
			// upper-cased; the date column is read as epoch milliseconds.
			logs+="["+date+"] "+tag.toUpperCase()+" : "+
			db_results.getString(db_results.getColumnIndex("message")) + "\n";

			db_results.moveToNext();
		}
		db_results.close();
		return logs;
	}
	public static void showLogs(){
	
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getActivity());

		builder.setTitle("Logs");
		builder.setMessage(Logger.logs());
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				
			}
			
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		// The copy stays in the app's private files, out of other apps' reach.
		File sd = MainActivity.getActivity().getFilesDir();
		
			String currentDBPath = MainActivity.getActivity()
					.getApplicationContext()
					.getDatabasePath(DataBaseHelper.DB_NAME).getAbsolutePath();
			
			File currentDB = new File(currentDBPath);
			// The folder must exist before FileOutputStream can create the copy; if it is missing,
			// opening throws FileNotFoundException, which is only printed.
			File path = new File(sd+"/DB_EXPORT/");
			if(!path.exists()){
				path.mkdirs();
			}
			
			File backupDB = new File(path,"LANVORIX_DB.sqlite");
		
			// try-with-resources closes both channels. transferFrom copies src.size() bytes from
			// position 0, and the output stream truncates any earlier copy.
			try (FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
				dst.transferFrom(src, 0, src.size());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
}
