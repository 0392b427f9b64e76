/*
 * Manages the app's local SQLite store. On construction it either brings an existing database file
 * up to DATABASE_VERSION through the stepwise onUpgrade chain, or, when no file can be opened,
 * overwrites the helper-created empty file with the packaged raw resource. After openDataBase sets
 * myDataBase, the remaining methods read and write the message, log, ini, data_usage, settings,
 * device_credentials, previous_locations and last_call tables. Several inserts keep their table
 * bounded by counting rows through numberOfRows and deleting the oldest row first. Query methods
 * return open Cursors that the caller must close, while methods that need a single value read and
 * close their own cursor.
 */
package lanvorix.taxi.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import lanvorix.taxi.app.comms.packages.Pack_Nav;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import objects.Settings;
import objects.TaxiMessage;

/**
 * SQLiteOpenHelper subclass whose onCreate does nothing. The schema comes from the packaged
 * database file plus the ALTER steps in onUpgrade, and all queries go through the separately
 * opened myDataBase handle rather than through getWritableDatabase.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	/**
	 * Key pair under which the ini table holds the rows returned by fetchTaxiStands; the FIELD and
	 * VALUE of each row in that section come back together.
	 */
	public static final String PIATSES_INI_NAME = "PIATSES.INI";
	public static final String PIATSES_INI_SECTION = "PIATSANAMES";
	/**
	 * Key pair for the rows returned by fetchCallTypes, looked up the same way as the PIATSES
	 * pair.
	 */
	public static final String CALLTYPES_INI_NAME = "CALLTYPES.INI";
	public static final String CALLTYPES_INI_SECTION = "CALLTYPES";
	/**
	 * File name used by the open, copy, upgrade and backup paths. It is a non-final static, so
	 * changing it before construction redirects all of them.
	 */
	public static String DB_NAME = "lanvorix_taxi_db.sqlite";
	/**
	 * Database file deleted by createDataBase right after a fresh copy is installed; it is never
	 * opened here.
	 */
	private static String PREVIOUS_DB_NAME = "db_old.sqlite";
	/**
	 * Row caps for the message, log and previous_locations tables. The checks use a strict
	 * greater-than, so each table settles one row above its cap (see saveMessage).
	 */
	private static final int MAX_MESSAGE_NUM = 100;
	private static final int MAX_LOGS_NUM = 1000;
	private static final int MAX_PREVIOUS_LOC_NUM = 20;
	/**
	 * 40 days in milliseconds, the unit of the data_usage dates.
	 */
	private static final long DATA_USAGE_TIMESTAMP_INTERVAL = 86400000L * 40;


	/**
	 * Handle that every query and write method uses. It stays null until openDataBase runs, so
	 * calling those methods first fails with a NullPointerException.
	 */
	private SQLiteDatabase myDataBase; 

	/**
	 * UTC formatter for the message_date values written by updateMessageDate. Its fixed-width
	 * pattern makes string order match time order, which the message_date sorts depend on.
	 */
	private SimpleDateFormat messages_df;
	/**
	 * Target schema version. onUpgrade ends by stamping this value, so it must equal the number of
	 * the last step (27 now) whenever a step is added.
	 */
	private static final int DATABASE_VERSION = 27;


	/**
	 * Installs or upgrades the database file, then prepares the message date formatter. If a
	 * missing file cannot be copied, createDataBase raises an Error that this constructor does not
	 * catch; only an IOException is printed. openDataBase still has to be called before any query.
	 */
	public DataBaseHelper(MainActivity mainAct) {
		super(mainAct.getApplicationContext(), DB_NAME, null, 1);

		try {
			createDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The pattern and the GMT+0 zone are set once here, so every message_date written by
		// updateMessageDate uses the same format and zone.
		messages_df = new SimpleDateFormat();
		messages_df.applyPattern("yyyy-MM-dd HH:mm:ss");				
		messages_df.setTimeZone(TimeZone.getTimeZone("GMT+0"));

		MainActivity.logd("print","Databases directory:" + mainAct.getApplicationContext().getDatabasePath(DB_NAME).getAbsolutePath() );

	}

	/**
	 * An existing file is upgraded inside checkDataBase and left alone here. Only when it cannot
	 * be opened is the packaged copy installed and db_old removed. The freshly copied file is not
	 * passed through onUpgrade during this call.
	 */
	public void createDataBase() throws IOException{ 
		boolean dbExist = checkDataBase();  
		if(!dbExist){

			//By calling this method and empty database will be created into the default system
			//path of your application so we are gonna be able to overwrite that database with our database.
			this.getWritableDatabase(); 

			try {
				copyDataBase();
			} catch (IOException e) {
				// A copy failure becomes an unchecked Error, so construction aborts instead of
				// going on with the empty database.
				throw new Error("Error copying database");
			} 
			// Runs only after a successful copy. The return value is ignored, so a missing db_old
			// file is not an error.
			deleteDataBase();
		} 
	} 
	/**
	 * Returns true when the file opens read-write; as a side effect it runs the full upgrade chain
	 * on that file and then closes it. A SQLiteException from opening means there is no usable
	 * file, so the method returns false and createDataBase installs the packaged copy. Example: a
	 * file at version 20 gets steps 21 to 27 applied here before it is closed.
	 */
	private boolean checkDataBase(){
		SQLiteDatabase checkDB = null;

		try{
			String myPath = MainActivity.getActivity().getDatabasePath(DB_NAME).getAbsolutePath();
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
			int version = checkDB.getVersion();
			MainActivity.logd("DATABASE VERSION",""+version);
			// Upgrades through this temporary handle, so the later openDataBase sees an already
			// migrated schema.
			this.onUpgrade(checkDB, version, DATABASE_VERSION);
		}catch(SQLiteException e){
			MainActivity.logd("print","database doesn't exist in " + MainActivity.getActivity().getApplicationContext().getDatabasePath(DB_NAME).getAbsolutePath());
		}

		// checkDB is non-null only if openDatabase succeeded, so this check both closes the handle
		// and decides the result.
		if(checkDB != null){
			checkDB.close();
		}

		return checkDB != null;
	}

	/**
	 * Deletes PREVIOUS_DB_NAME, not DB_NAME; it returns true only if a file was actually removed.
	 */
	private boolean deleteDataBase(){
		return MainActivity.getActivity().deleteDatabase(PREVIOUS_DB_NAME);	
	}
	/**
	 * Writes the raw resource over the database file in chunks of up to 1024 bytes, stopping when
	 * read returns -1. Whatever was at that path before is replaced.
	 */
	public void copyDataBase() throws IOException{
		//Open your local db as the input stream
		InputStream myInput = MainActivity.getActivity().getApplicationContext().getResources().openRawResource(R.raw.lanvorix_taxi_db);
		// Path to the just created empty db
		String outFileName = MainActivity.getActivity().getApplicationContext().getDatabasePath(DB_NAME).getAbsolutePath();

		//Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}

		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	// Copies app's database contents to external storage
	public void backupDatabase() throws IOException{
		// Writes a byte-for-byte copy named DB_NAME plus ".BACKUP" into the external storage root,
		// but only when that directory is writable and the database file exists. Every exception
		// is caught and dropped, so the caller cannot tell whether a backup was made.
		try {
			File sd = Environment.getExternalStorageDirectory();

			if (sd.canWrite()) {
				String currentDBPath = MainActivity.getActivity().getApplicationContext().getDatabasePath(DB_NAME).getAbsolutePath();
				String backupDBPath = DB_NAME + ".BACKUP";
				File currentDB = new File(currentDBPath);
				File backupDB = new File(sd, backupDBPath);

				if (currentDB.exists()) {
					@SuppressWarnings("resource")
					FileChannel src = new FileInputStream(currentDB).getChannel();
					@SuppressWarnings("resource")
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					// The FileOutputStream starts empty, so this replaces any earlier backup with
					// exactly src.size() bytes.
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				}
			}
		} 
		catch (Exception e) {
		}
	}

	/**
	 * Must run after construction and before any query or write method, because those all go
	 * through myDataBase.
	 */
	public void openDataBase() throws SQLException{

		//Open the database
		String myPath = MainActivity.getActivity().getApplicationContext().getDatabasePath(DB_NAME).getAbsolutePath();
		myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

	}

	/**
	 * Closes the direct handle first, then lets the parent close any database it opened through
	 * getWritableDatabase in createDataBase.
	 */
	@Override
	public synchronized void close() {

		if(myDataBase != null) {
			myDataBase.close();
		}
		super.close();
	}

	/**
	 * Empty because a missing database is handled by copying the packaged file in createDataBase,
	 * not by creating tables here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {}

	/**
	 * Each step tests db.getVersion() itself rather than oldVersion, so only the steps above the
	 * file's current version are applied and each runs at most once per file. A failed statement
	 * is printed and the version still advances, so an ALTER that fails because the column already
	 * exists does not stop later steps. Steps up to 12 stamp their version before running their
	 * statements; steps from 13 on stamp it after.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Columns added as NOT NULL need the DEFAULT so that the existing settings row gets a
		// value.
		if (db.getVersion() < 3) {
			db.setVersion(3);
			try {
				String sql = "ALTER TABLE settings ADD animations BOOL NOT NULL DEFAULT 0";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			} catch(SQLException e){
				e.printStackTrace();
			}	
		}

		if (db.getVersion() < 4) {
			db.setVersion(4);
			try {
				String sql = "ALTER TABLE settings ADD map_type INTEGER NOT NULL DEFAULT 0";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			} catch(SQLException e){
				e.printStackTrace();
			}	
		}

		if (db.getVersion() < 5) {
			db.setVersion(5);
			try {
				String sql = "ALTER TABLE settings ADD navigation_source INTEGER NOT NULL DEFAULT 0";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			} catch(SQLException e){
				e.printStackTrace();
			}	
		}

		// device_credentials gains columns in steps 6, 8 and 25; fetchDeviceCredentials and
		// updateDeviceCredentials expect all of them to exist.
		if (db.getVersion() < 6) {
			db.setVersion(6);
			try {
				String sql = "ALTER TABLE device_credentials ADD serverName TEXT";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			} catch(SQLException e){
				e.printStackTrace();
			}	
		}

		if (db.getVersion() < 7) {
			db.setVersion(7);
			try {
				String sql = "ALTER TABLE settings ADD location_icon INTEGER NOT NULL DEFAULT 0";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			} catch(SQLException e){
				e.printStackTrace();
			}	
		}

		// Each of the two statements has its own try, so a failure of the first does not skip the
		// second.
		if (db.getVersion() < 8) {
			db.setVersion(8);

			try {
				String sql =  "ALTER TABLE device_credentials ADD active INTEGER NOT NULL  DEFAULT 0";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			} catch(SQLException e){
				e.printStackTrace();
			}	
			try {
				String sql = "ALTER TABLE device_credentials ADD taxino INTEGER";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			} catch(SQLException e){
				e.printStackTrace();
			}	
		}

		if (db.getVersion() < 9) {
			db.setVersion(9);
			try {
				String sql = "ALTER TABLE settings ADD brightness INTEGER DEFAULT 100";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			} catch(SQLException e){
				e.printStackTrace();
			}	
		}

		// The defaults 40, 100 and 30 fill log_angle, log_distance and log_interval in the
		// existing settings row.
		if (db.getVersion() < 10) {
			db.setVersion(10);
			try {
				String sql = "ALTER TABLE settings ADD log_angle INTEGER DEFAULT 40";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			} catch(SQLException e){
				e.printStackTrace();
			}	
			try {
				String sql = "ALTER TABLE settings ADD log_distance INTEGER DEFAULT 100";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			} catch(SQLException e){
				e.printStackTrace();
			}	
			try {
				String sql = "ALTER TABLE settings ADD log_interval INTEGER DEFAULT 30";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			} catch(SQLException e){
				e.printStackTrace();
			}	

		}

		// Creates the table used by savePapagalos and restorePapagalos; each row holds the call
		// fields plus time_received and given_answer.
		if (db.getVersion() < 11) {
			db.setVersion(11);
			try {

				String sql = "CREATE TABLE \"last_call\" (" + 
						"\"CallID\" INTEGER, " + 
						"\"AnswerType\" INTEGER, " + 
						"\"Answer\" INTEGER, " + 
						"\"Year\" INTEGER, " + 
						"\"Month\" INTEGER, " + 
						"\"Day\" INTEGER, " + 
						"\"Hour\" INTEGER, " + 
						"\"Min\" INTEGER, " + 
						"\"Sec\" INTEGER, " + 
						"\"MsgLines\" TEXT, " + 
						"\"X\" FLOAT, " + 
						"\"Y\" FLOAT, " + 
						"\"time_received\" TIMESTAMP DEFAULT NOW, " + 
						"\"given_answer\" INTEGER)";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			} catch(SQLException e){
				e.printStackTrace();
			}	
		}

		if (db.getVersion() < 12) {
			db.setVersion(12);
			try {
				String sql = "ALTER TABLE settings ADD raw_gps BOOL NOT NULL DEFAULT 0";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			} catch(SQLException e){
				e.printStackTrace();
			}	
			try {
				String sql = "ALTER TABLE settings ADD webSrv_Url TEXT";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			} catch(SQLException e){
				e.printStackTrace();
			}	
		}
		
		if (db.getVersion() < 13) {
			try {
				String sql = "ALTER TABLE settings ADD COLUMN promoTextEnabled INTEGER DEFAULT 0";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			} catch(SQLException e){
				e.printStackTrace();
			}	
			try {
				String sql = "ALTER TABLE settings ADD promoText TEXT";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			} catch(SQLException e){
				e.printStackTrace();
			}	
			db.setVersion(13);
		}
		if (db.getVersion() < 14) {
			try {
				String sql = "ALTER TABLE settings ADD advanced_incoming_layout_enabled INTEGER DEFAULT 0";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			} catch(SQLException e){
				e.printStackTrace();
			}	
			db.setVersion(14);
		}
		// Empties the log table once; saveLog's cap then applies to the rows written afterwards.
		if (db.getVersion() < 15) {
			try {
				String sql = "DELETE FROM log";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute(); 
			}catch(SQLException e){
				e.printStackTrace();
			}
			db.setVersion(15);
		}
		if (db.getVersion() < 16) {
			try {
				String sql = "ALTER TABLE settings ADD COLUMN Customer_Adv TEXT";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute(); 
			}catch(SQLException e){
				e.printStackTrace();
			}
			try {
				String sql = "ALTER TABLE settings ADD COLUMN Customer_Adv_Size INTEGER";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute(); 
			}catch(SQLException e){
				e.printStackTrace();
			}
			db.setVersion(16);
		}
		if (db.getVersion() < 17) {
			try {
				String sql = "ALTER TABLE settings ADD CustomerArrivalDistance INTEGER DEFAULT 200";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute(); 
			}catch(SQLException e){
				e.printStackTrace();
			}
			db.setVersion(17);
		}
		if (db.getVersion() < 18) {
			try {
				String sql = "ALTER TABLE settings ADD AutoBringToFront INTEGER DEFAULT 0";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute(); 
			}catch(SQLException e){
				e.printStackTrace();
			}
			db.setVersion(18);
		}
		if (db.getVersion() < 19) {
			try {
				String sql = "ALTER TABLE settings ADD Customer_Img TEXT";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute(); 
			}catch(SQLException e){
				e.printStackTrace();
			}
			try {
				String sql = "ALTER TABLE settings ADD Customer_Img_Size INTEGER";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute(); 
			}catch(SQLException e){
				e.printStackTrace();
			}
			try {
				String sql = "ALTER TABLE settings ADD Customer_Color INTEGER";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute(); 
			}catch(SQLException e){
				e.printStackTrace();
			}
			db.setVersion(19);
		}
		if (db.getVersion() < 20) {
			try {
				String sql = "ALTER TABLE settings ADD autoBrightness INTEGER DEFAULT 0";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute(); 
			}catch(SQLException e){
				e.printStackTrace();
			}
			db.setVersion(20);
		}
		// Loops over five column definitions, each in its own try, so one column that already
		// exists does not prevent adding the rest. SIP_Server_Port defaults to 5060.
		if (db.getVersion() < 21) {
			String[] newFields = {"SIP_CenterEXT TEXT", "SIP_Extension TEXT", "SIP_Pass TEXT", "SIP_Server TEXT", "SIP_Server_Port INTEGER DEFAULT 5060"};
			for(String field:newFields) {
				try {
					String sql = "ALTER TABLE settings ADD " + field;
					SQLiteStatement alter_stmnt=db.compileStatement(sql);
					alter_stmnt.execute(); 
				}catch(SQLException e){
					e.printStackTrace();
				}
			}
			db.setVersion(21);
		}
		if (db.getVersion() < 22) {
			try {
				String sql = "ALTER TABLE settings ADD bluetoothDevice VARCHAR(25)";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute(); 
			}catch(SQLException e){
				e.printStackTrace();
			}
			db.setVersion(22);
		}
		if (db.getVersion() < 23) {
			try {
				String sql = "ALTER TABLE settings ADD bluetoothDeviceName TEXT";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			}catch(SQLException e){
				e.printStackTrace();
			}
			db.setVersion(23);
		}
		if (db.getVersion() < 24) {
			try {
				String sql = "ALTER TABLE settings ADD textSize INTEGER";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			}catch(SQLException e){
				e.printStackTrace();
			}
			db.setVersion(24);
		}
		if (db.getVersion() < 25) {
			try {
				String sql = "ALTER TABLE device_credentials ADD extraInfo TEXT";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			}catch(SQLException e){
				e.printStackTrace();
			}
			db.setVersion(25);
		}
		// countDownSound is NOT NULL, which is why updateSettings writes 0 when the setting is
		// null.
		if (db.getVersion() < 26) {
			try {
				String sql = "ALTER TABLE settings ADD COLUMN countDownSound INTEGER NOT NULL  DEFAULT 0";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			}catch(SQLException e){
				e.printStackTrace();
			}
			db.setVersion(26);
		}
		// A new column needs its own step here, a higher DATABASE_VERSION, and matching entries in
		// the column lists of fetchSettings and updateSettings.
		if (db.getVersion() < 27) {
			try {
				String sql = "ALTER TABLE settings ADD COLUMN claimDurations TEXT";
				SQLiteStatement alter_stmnt=db.compileStatement(sql);
				alter_stmnt.execute();
			}catch(SQLException e){
				e.printStackTrace();
			}
			db.setVersion(27);
		}
		
		// The version is forced to DATABASE_VERSION even if every step above was skipped.
		db.setVersion(DATABASE_VERSION);
	}


	/**
	 * Returns all messages, newest first by the message_date string; the caller owns the cursor
	 * and must close it.
	 */
	public Cursor fetchMessages() {
		String table = "message";
		String[] columns = new String[] { "message_id", "message_message", "message_is_read", "message_date", "message_inbound" };
		String selection = null;
		String[] selectionArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = "message_date DESC";

		return myDataBase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}
	
	/**
	 * Returns every log row, newest date first; the caller closes the cursor.
	 */
	public Cursor fetchLogs() {
		String table = "log";
		String[] columns = new String[] { "tag", "message", "date" };
		String selection = null;
		String[] selectionArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = "date DESC";

		return myDataBase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}

	/**
	 * The ini table stores key/value rows addressed by ININAME, SECTION and FIELD. This returns
	 * the FIELD and VALUE of every row in the PIATSES section, in table order.
	 */
	public Cursor fetchTaxiStands() {
		String table = "ini";
		String[] columns = new String[] { "VALUE", "FIELD" };

		String selection = "ININAME=? AND SECTION=?";
		String[] selectionArgs = { PIATSES_INI_NAME, PIATSES_INI_SECTION };
		String groupBy = null;
		String having = null;
		String orderBy = null;

		return myDataBase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}


	/**
	 * Same lookup as fetchTaxiStands, but for the CALLTYPES section.
	 */
	public Cursor fetchCallTypes() {
		String table = "ini";
		String[] columns = new String[] { "VALUE", "FIELD" };

		String selection = "ININAME=? AND SECTION=?";
		String[] selectionArgs = { CALLTYPES_INI_NAME, CALLTYPES_INI_SECTION };
		String groupBy = null;
		String having = null;
		String orderBy = null;

		return myDataBase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}

	/**
	 * Returns a cursor with zero or one row for the id; the caller closes it.
	 */
	public Cursor selectMessageByID(long message_id) {
		String table = "message";
		String[] columns = new String[] { "message_id", "message_message", "message_is_read", "message_date", "message_inbound" };
		String selection = "message_id=?";
		String[] selectionArgs = new String[] { String.valueOf(message_id) };
		String groupBy = null;
		String having = null;
		String orderBy = null;
		return myDataBase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}

	/**
	 * Returns the VALUE column for one key triple. More than one row appears only if
	 * insertIniValue added duplicates.
	 */
	public Cursor selectIni(String ininame, String section, String field) {
		String table = "ini";
		String[] columns = new String[] { "VALUE" };

		String selection = "ININAME=? AND SECTION=? AND FIELD=?";
		String[] selectionArgs = { ininame, section, field };
		String groupBy = null;
		String having = null;
		String orderBy = null;
		return myDataBase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);

	}

	/**
	 * Bounds the table by deleting the single oldest row when the count exceeds MAX_MESSAGE_NUM,
	 * then inserts. Worked example: at 100 rows nothing is deleted and the insert makes 101; at
	 * 101 one row goes and one comes, so the table stays at 101. message_date is not supplied
	 * here. Returns the new rowid, or -1 if the insert fails.
	 */
	public long saveMessage(String message, boolean message_is_read, boolean message_inbound) {        
		if (checkNumberOfMessages() > MAX_MESSAGE_NUM) {
			delete_oldest_message();
		}

		String table = "message";
		ContentValues values = new ContentValues();
		values.put("message_message", message);
		// ContentValues binds Booleans as 1 or 0, which is the value unreadMessages compares
		// against.
		values.put("message_is_read", message_is_read);
		values.put("message_inbound", message_inbound);
		return myDataBase.insert(table, null, values);
	}

	/**
	 * The id is concatenated into the SQL text; a null message_id produces "= null", which matches
	 * no row.
	 */
	public void delete_message(Long message_id) {        
		String sql = "DELETE FROM message WHERE message_id = " + message_id;
		 myDataBase.compileStatement( sql );
		myDataBase.execSQL(sql);
	}

	/**
	 * Picks one row with the earliest message_date; on a tie, only one of the tied rows is
	 * removed.
	 */
	private void delete_oldest_message() {
		String sql = "DELETE FROM message WHERE message_id = (SELECT message_id FROM message ORDER BY message_date LIMIT 1)";
		myDataBase.compileStatement( sql );
		myDataBase.execSQL(sql);
	}

	private int checkNumberOfMessages() {    	
		String table = "message";
		return numberOfRows(table);
	}

	private void delete_oldest_log() {
		// Only the oldest row goes.
		String sql = "DELETE FROM log WHERE rowid = (SELECT rowid FROM log ORDER BY date LIMIT 1)";
		myDataBase.compileStatement( sql );
		myDataBase.execSQL(sql);
	}

	private int checkNumberOfLogs() {    	
		String table = "log";
		return numberOfRows(table);
	}
	
	/**
	 * count(*) always yields exactly one row, so the loop reads one value, and an empty table
	 * gives 0. The column is found by its literal name "count(*)".
	 */
	private int numberOfRows(String table) {
		String[] columns = new String[] { "count(*)" };
		int number_of_rows = 0;
		String selection = null;
		String[] selectionArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = null;

		Cursor db_results = myDataBase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);

		db_results.moveToFirst();
		while (db_results.isAfterLast() == false) {
			number_of_rows = db_results.getInt(db_results.getColumnIndex(columns[0]));

			db_results.moveToNext();
		}
		db_results.close();

		return number_of_rows;
	}

	/**
	 * Follows the same cap rule as saveMessage with MAX_LOGS_NUM, so the table settles at 1001
	 * rows. The caller-supplied date is stored as given and is also the column delete_oldest_log
	 * orders by.
	 */
	public long saveLog(String tag, String message, long date) { 
		int logs_num = checkNumberOfLogs();
		if (logs_num > MAX_LOGS_NUM) {
			delete_oldest_log();
		} 

		String table = "log";
		ContentValues values = new ContentValues();
		values.put("message", message);
		values.put("tag", tag);
		values.put("date", date);
		return myDataBase.insert(table, null, values);
	}

	/**
	 * Plain insert with no duplicate check; updateIniValue is the path that updates an existing
	 * key first.
	 */
	public void insertIniValue(String ininame, String section, String field, String value) {    	
		String table = "ini";
		ContentValues values = new ContentValues();
		values.put("ININAME", ininame);
		values.put("SECTION", section);
		values.put("FIELD", field);
		values.put("VALUE", value);
		myDataBase.insert(table, null, values);
	}
	
	/**
	 * Stamps the row with today's local midnight in the calendar's default time zone, so all rows
	 * recorded on one day share one date value. It then prunes rows more than 40 days older than
	 * that midnight. Example: a row dated 41 days before d gives 41 × 86400000 > 40 × 86400000 and
	 * is deleted, while one exactly 40 days back is kept.
	 */
	public void insertDataUsageValue(Long incoming_bytes, Long outgoing_bytes) {
		String table = "data_usage";
		long now = System.currentTimeMillis();
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(now);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long d = cal.getTimeInMillis();

		ContentValues values = new ContentValues();
		values.put("incoming_bytes", incoming_bytes);
		values.put("outgoing_bytes", outgoing_bytes);
		values.put("date", d);
		myDataBase.insert(table, null, values);
		
		// Pruning runs after the insert and is measured from d, so the new row (difference 0) is
		// never removed.
		delete_data_usage_prior_to_days_max(d);
	}

	private void delete_data_usage_prior_to_days_max(long d) {
		// d and the interval are inlined as literal numbers, and the comparison is in
		// milliseconds.
		String sql = "DELETE  FROM data_usage WHERE " + d + " - date > " + DATA_USAGE_TIMESTAMP_INTERVAL; 
		myDataBase.compileStatement( sql );
		myDataBase.execSQL(sql);
		
	}

	/**
	 * Groups rows by the midnight date written by insertDataUsageValue and orders them by
	 * usage_id. ascOrDesc and limit go verbatim into ORDER BY and LIMIT, so they must be "ASC" or
	 * "DESC" and a number string or null.
	 */
	public Cursor fetchDataUsage(String ascOrDesc, String limit) {
		String table = "data_usage";
		String[] columns = new String[] {"date", "incoming_bytes", "outgoing_bytes"};
		String selection = null;
		String[] selectionArgs = null;
		String groupBy = "date";
		String having = null;
		String orderBy = "usage_id " + ascOrDesc;
		return myDataBase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}
	/**
	 * Update-or-insert: sets VALUE on every row matching the triple, and inserts a new row only
	 * when none matched.
	 */
	public void updateIniValue(String ininame, String section, String field, String value) {
		String table = "ini";

		ContentValues values = new ContentValues();
		values.put("VALUE", value);

		String whereClause = "ININAME=? AND SECTION=? AND FIELD=?";
		String[] whereArgs = new String[] { ininame, section, field };

		int rows = myDataBase.update(table, values, whereClause, whereArgs);

		if (rows == 0) {
			insertIniValue(ininame, section, field, value);
		}
	}

	/**
	 * Removes every field of one section while leaving other sections of the same ININAME intact.
	 */
	public void clearIniSectionValues(String ininame, String section) {
		String table = "ini";
		String whereClause = "ININAME=? AND SECTION=?";
		String[] whereArgs = new String[] { ininame, section};

		myDataBase.delete(table, whereClause, whereArgs);
	}


	/**
	 * Returns the number of rows changed: 1 for an existing id, 0 otherwise.
	 */
	public int updateMessageIsRead(long message_id, boolean isRead) {

		String table = "message";

		ContentValues values = new ContentValues();
		values.put("message_is_read", isRead);

		String whereClause = "message_id=?";
		String[] whereArgs = new String[] { String.valueOf(message_id) };

		return myDataBase.update(table, values, whereClause, whereArgs);
	}

	/**
	 * A column left out of this list is absent from the returned cursor. The table is treated as
	 * holding one row, because updateSettings writes every row at once.
	 */
	public Cursor fetchSettings() {
		String table = "settings";
		String[] columns = new String[] { "volume", "autoroute_incoming", "gps_emulator_enabled", "gps_emulator_port", "gps_emulator_ip", "auto_language", "language", "distance_units", "animations", "map_type", "navigation_source", "location_icon", "brightness", "log_angle", "log_interval", "log_distance", "raw_gps", "webSrv_Url", "promoText", "promoTextEnabled", "advanced_incoming_layout_enabled", "Customer_Adv", "Customer_Adv_Size", "CustomerArrivalDistance", "AutoBringToFront", "Customer_Img", "Customer_Img_Size", "Customer_Color", "autoBrightness", "SIP_CenterEXT", "SIP_Extension", "SIP_Pass", "SIP_Server", "SIP_Server_Port", "bluetoothDevice", "bluetoothDeviceName", "textSize", "countDownSound", "claimDurations" };
		String selection = null;
		String[] selectionArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = null;

		return myDataBase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}

	/**
	 * With fetchOnlyActive, returns at most one row whose active flag is 1; otherwise returns all
	 * rows with no filter or limit.
	 */
	public Cursor fetchDeviceCredentials(boolean fetchOnlyActive) {
		String table = "device_credentials";
		String[] columns = new String[] { "serverIP", "serverPort", "device_id", "is_valid_until", "serverName", "active", "taxino", "extraInfo" };
		String selection = "active=?";
		String[] selectionArgs = {"1"};
		String groupBy = null;
		String having = null;
		String orderBy = null;
		String limit = "1";
		Cursor result;
		if (fetchOnlyActive) {
			result = myDataBase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		} else {
			result = myDataBase.query(table, columns, null, null, groupBy, having, orderBy, null);
		}
		return result;
	}

	/**
	 * Keyed on device_id: updates the matching row, or inserts one when none matched. The return
	 * value means the number of rows updated on the update path, but the new rowid (or -1) on the
	 * insert path.
	 */
	public long updateDeviceCredentials(DeviceCredentials device_creds) {
		String table = "device_credentials";

		ContentValues values = new ContentValues();
		values.put("serverIP", device_creds.getServerIP());
		values.put("serverPort", device_creds.getServerPort());
		values.put("device_id", device_creds.getDeviceID());
		values.put("serverName", device_creds.getServerName());
		values.put("active", device_creds.isActive());
		values.put("taxino", device_creds.getTaxino());
		values.put("extraInfo", device_creds.getExtraInfo());
		// Formats is_valid_until with DeviceCredentials.DATE_FORMAT in the default time zone, so
		// reading it back must use the same pattern.
		SimpleDateFormat df = new SimpleDateFormat(DeviceCredentials.DATE_FORMAT);
		values.put("is_valid_until", df.format(device_creds.getIs_valid_until()));

		String whereClause = "device_id=?";
		String[] whereArgs = new String[] { device_creds.getDeviceID() };

		long rows = myDataBase.update(table, values, whereClause, whereArgs);

		if (rows == 0) {
			rows = myDataBase.insert(table, null, values);
		}

		return rows;
	}


	/**
	 * Writes every settings column with a null where clause, so all rows of the table get the same
	 * values. Returns the number of rows changed, which is 0 if the table is empty.
	 */
	public int updateSettings(Settings settings) {
		String table = "settings";
		ContentValues values = new ContentValues();
		values.put("volume", settings.getVolume());
		values.put("autoroute_incoming", settings.isAutorouteIncoming());
		values.put("gps_emulator_enabled", settings.isGps_emulator_enabled());
		values.put("gps_emulator_port", settings.getGps_emulator_port());
		values.put("gps_emulator_ip", settings.getGps_emulator_ip());
		values.put("auto_language", settings.isAuto_language());
		values.put("language", settings.getCurrent_language());
		values.put("distance_units", settings.getDistance_units());
		values.put("animations", settings.isAnimations());
		values.put("map_type", settings.getMap_type());
		// Stores the id of the navigation source rather than the object, so getNavigation_source()
		// must not be null here.
		values.put("navigation_source", settings.getNavigation_source().getId());
		values.put("location_icon", settings.getLocation_icon());
		values.put("brightness", settings.getBrightness());
		values.put("log_angle", settings.getLog_angle());
		values.put("log_interval", settings.getLog_interval());
		values.put("log_distance", settings.getLog_distance());
		values.put("raw_gps", settings.isRaw_gps());
		values.put("webSrv_Url", settings.getWebSrv_Url());
		values.put("promoText", settings.getPromoText());
		values.put("promoTextEnabled", settings.isPromoTextEnabled());
		values.put("advanced_incoming_layout_enabled", settings.isAdvancedIncomingLayoutEnabled());
		values.put("Customer_Adv", settings.getCustomer_Adv());
		values.put("Customer_Adv_Size", settings.getCustomer_Adv_Size());
		values.put("CustomerArrivalDistance", settings.getCustomerArrivalDistance());
		values.put("AutoBringToFront", settings.isAutoBringToFront());
		values.put("Customer_Img", settings.getCustomer_Img());
		values.put("Customer_Img_Size", settings.getCustomer_Img_Size());
		values.put("Customer_Color", settings.getCustomer_Color());
		values.put("autoBrightness", settings.isAutoBrightness());
		values.put("SIP_CenterEXT", settings.getSIP_CenterEXT());
		values.put("SIP_Extension", settings.getSIP_Extension());
		values.put("SIP_Pass", settings.getSIP_Pass());
		values.put("SIP_Server", settings.getSIP_Server());
		values.put("SIP_Server_Port", settings.getSIP_Server_Port());
		values.put("bluetoothDevice", settings.getBluetoothDevice());
		values.put("bluetoothDeviceName", settings.getBluetoothDeviceName());
		values.put("textSize", settings.getTextSize());
		// Replaces null with 0 because the column is NOT NULL (added in step 26).
		values.put("countDownSound", settings.getCountDownSound() != null ? settings.getCountDownSound() : 0);
		// Stored as the toString() text of the value; null stays null.
		values.put("claimDurations", settings.getClaimDurations() != null ? settings.getClaimDurations().toString() : null);
		return myDataBase.update(table, values, null, null);
	}


	/**
	 * There is no ORDER BY, so rows come back in table order.
	 */
	public Cursor fetchPreviousLocations() {
		String table = "previous_locations";
		String[] columns = new String[] { "latitude", "longitude", "search_parameters", "address", "date" };
		String selection = null;
		String[] selectionArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = null;
		return myDataBase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}

	/**
	 * Follows the same cap rule with MAX_PREVIOUS_LOC_NUM, but delete_oldest_prev_loc removes
	 * every row sharing the earliest date, so one call can drop more than one row. The date column
	 * is not set here.
	 */
	public void insertPreviousLocation(Double latitude, Double longitude, String address, String search) { 

		if (checkNumberOfPreviousLocations() > MAX_PREVIOUS_LOC_NUM) {
			delete_oldest_prev_loc();
		}

		String table = "previous_locations";
		ContentValues values = new ContentValues();
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		values.put("search_parameters", search);
		values.put("address", address);
		myDataBase.insert(table, null, values);
	}

	private int checkNumberOfPreviousLocations() {    	
		String table = "previous_locations";
		return numberOfRows(table);
	}

	/**
	 * Deletes by date value rather than by row id, so all rows tied at the earliest date go
	 * together.
	 */
	private void delete_oldest_prev_loc() {
		String sql = "DELETE FROM previous_locations WHERE date = (SELECT date FROM previous_locations ORDER BY date LIMIT 1)";
		myDataBase.compileStatement( sql );
		myDataBase.execSQL(sql);
	}

	/**
	 * Returns null when auto_language is non-zero, otherwise the stored language. With several
	 * rows the last one read wins; with no rows the result is null.
	 */
	public String fetchLanguage() {			
		String table = "settings";
		String[] columns = new String[] { "auto_language", "language"};
		String selection = null;
		String[] selectionArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = null;
		Cursor db_results = myDataBase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
		boolean auto_language = false;
		String current_language = null;
		db_results.moveToFirst();
		while (db_results.isAfterLast() == false) {
			auto_language = db_results.getInt(db_results.getColumnIndex(columns[0])) != 0;
			current_language = db_results.getString(db_results.getColumnIndex(columns[1]));
			db_results.moveToNext();
		}
		db_results.close();
		return auto_language ? null : current_language;
	}


	/**
	 * Appends one row to last_call holding the call's fields, the given answer and the current
	 * time in milliseconds. That same time is the separator inside MsgLines, so restorePapagalos
	 * can split the lines back apart. Returns the rowid, or -1 on failure.
	 */
	public long savePapagalos(Pack_Nav call, byte given_answer) {
		String table = "last_call";
		long time_received = System.currentTimeMillis();

		ContentValues values = new ContentValues();
		values.put("CallID", call.CallID);
		values.put("AnswerType", call.AnswerType);
		values.put("Answer", call.Answer);
		values.put("Year", call.Year);
		values.put("Month", call.Month);
		values.put("Day", call.Day);
		values.put("Hour", call.Hour);
		values.put("Min", call.Min);
		values.put("Sec", call.Sec);
		values.put("MsgLines", serializeMsgLines(time_received, call.MsgLines));
		values.put("X", call.X);
		values.put("Y", call.Y);
		values.put("given_answer", given_answer);
		values.put("time_received", time_received);
		MainActivity.logd("SAVERESTORE", "SAVERESTORE-> " + given_answer);

		return myDataBase.insert(table, null, values);
	}




	/**
	 * Reads every last_call row and keeps the one read last, since no ORDER BY is given; returns
	 * null when the table is empty. time_received is read before MsgLines because
	 * unserializeMsgLines needs it as the separator.
	 */
	public Papagalos restorePapagalos() {
		String table = "last_call";
		String[] columns = new String[] { "CallID", "AnswerType", "Answer", "Year", "Month", "Day", "Hour", "Min", "Sec", "MsgLines", "X", "Y", "time_received", "given_answer"};
		String selection = null;
		String[] selectionArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = null;
		Cursor db_results = myDataBase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);

		Papagalos pap = null;
		db_results.moveToFirst();
		while (db_results.isAfterLast() == false) {
			pap = new Papagalos();
			pap.pack = new Pack_Nav(0);
			pap.millis_received = db_results.getLong(db_results.getColumnIndex("time_received"));
			String ser_msg_lines = db_results.getString(db_results.getColumnIndex("MsgLines"));
			pap.pack.MsgLines = unserializeMsgLines(pap.millis_received, ser_msg_lines);
			pap.pack.CallID = db_results.getInt(db_results.getColumnIndex("CallID"));
			pap.pack.AnswerType = db_results.getInt(db_results.getColumnIndex("AnswerType"));
			pap.pack.Answer = db_results.getInt(db_results.getColumnIndex("Answer"));
			pap.pack.Year = db_results.getShort(db_results.getColumnIndex("Year"));
			pap.pack.Month = (byte)db_results.getInt(db_results.getColumnIndex("Month"));
			pap.pack.Day = (byte)db_results.getInt(db_results.getColumnIndex("Day"));
			pap.pack.Hour = (byte)db_results.getInt(db_results.getColumnIndex("Hour"));
			pap.pack.Min = (byte)db_results.getInt(db_results.getColumnIndex("Min"));
			pap.pack.Sec = (byte)db_results.getInt(db_results.getColumnIndex("Sec"));
			pap.pack.X = db_results.getFloat(db_results.getColumnIndex("X"));
			pap.pack.Y = db_results.getFloat(db_results.getColumnIndex("Y"));
			pap.given_answer = (byte)db_results.getInt(db_results.getColumnIndex("given_answer"));
			db_results.moveToNext();
		}
		db_results.close();

		return pap;
	}

	/**
	 * Empties last_call. This is the only way rows leave it, since savePapagalos only inserts.
	 */
	void deletePapagalos() {

		String sql = "DELETE FROM last_call";
		myDataBase.compileStatement( sql );
		myDataBase.execSQL(sql);

	}

	/**
	 * Splits on the decimal text of millis_received. Worked example: a time of 123 with the stored
	 * text "123A123B" gives ["", "A", "B"], because the leading separator leaves an empty first
	 * element.
	 */
	private String[] unserializeMsgLines(long millis_received, String ser_msg_lines) {
		String str_pattern = Long.toString(millis_received);
		return ser_msg_lines.split(str_pattern);
	}

	// Each line is prefixed with the receive time, which serves as the separator
	private String serializeMsgLines(long millis_received, String[] msgLines) {
		String str_pattern = Long.toString(millis_received);
		// Example: a time of 123 with the lines A and B gives "123A123B"; an empty array gives an
		// empty string.
		String ser = "";
		for (String l : msgLines) {
			ser += str_pattern + l;
		}
		return ser;
	}


	/**
	 * Sets message_date to the current UTC time through messages_df. This moves the message to the
	 * top of fetchMessages and makes it the last candidate for delete_oldest_message. The id is
	 * compared as a quoted string.
	 */
	public void updateMessageDate(TaxiMessage msg) {
		String sql = "UPDATE message SET message_date = '" + messages_df.format(System.currentTimeMillis()) + "' WHERE message_id = '" + msg.getId() + "'";
		 myDataBase.compileStatement( sql );
		myDataBase.execSQL(sql);
	}

	/**
	 * Counts the rows whose read flag equals 0. count(message_id) yields a single row, so the
	 * result is 0 for an empty table.
	 */
	public int unreadMessages() {
		int count = 0;
		String table = "message";
		String[] columns = new String[] { "count(message_id)" };
		String selection = "message_is_read = '0'";
		String[] selectionArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = null;
		Cursor db_results = myDataBase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
		db_results.moveToFirst();
		while (db_results.isAfterLast() == false) {
			 count = db_results.getInt(0);
			db_results.moveToNext();
		}
		db_results.close();
		return count;
	}



}
