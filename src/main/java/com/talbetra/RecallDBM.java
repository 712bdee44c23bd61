/*
 * Wraps one SQLite database with two tables: campaigns, with one row per recall and its PNG image
 * blob, and dictionary, a key/value store that also holds log entries under keys starting with
 * log_. Callers must call open before anything else, since every query uses mDb directly; the
 * nested DatabaseHelper creates both tables on first open. Rows enter through addDr, come back
 * through fetchRecall and fillRecallData, and leave through deleteDr, which also purges expired
 * rows. Expiry values are Unix seconds compared with the current clock in the WHERE clauses.
 */
package com.talbetra;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

class RecallDBM {
	
    private static final String DATABASE_NAME = "double_recall";
    private static final int DATABASE_VERSION = 2;
    /**
     * Values stored in the integer shown column; updateDr accepts only these two and leaves the
     * column untouched for any other number.
     */
    private static final int DR_NOT_SHOWN_ENTRY = 0;
    private static final int DR_SHOWN_ENTRY = 1;
    
  
    protected static final String DR_TABLE = "campaigns";
    protected static final String DR_ROW_ID = "_id";
    protected static final String DR_RECALL_ID = "recall_id";
    protected static final String DR_TITLE = "title";
    protected static final String DR_ANSWER = "answer";
    protected static final String DR_AD_URL = "ad_url";
    protected static final String DR_AD_IMAGE_URL = "ad_image_url";
    protected static final String DR_AD_IMAGE = "image_data";
    protected static final String DR_EXPIRE = "expire";
    protected static final String DR_SHOWN = "shown";
    /**
     * fillRecallData reads columns by index in exactly this order, so adding or moving a column
     * means changing both places.
     */
    private static final String[] DR_ALL_TABLE_FIELDS = {DR_ROW_ID, DR_RECALL_ID,DR_TITLE, DR_ANSWER, DR_AD_URL, DR_AD_IMAGE_URL, DR_AD_IMAGE, DR_EXPIRE, DR_SHOWN };
    
    private static final String DR_CREATE_TABLE_QUERY =
        "create table " + DR_TABLE + "("
        		+ DR_ROW_ID+ " integer primary key autoincrement, "
        		+ DR_RECALL_ID + " text not null, "
        		+ DR_TITLE + " text not null, "
                + DR_ANSWER + " text not null, "
                + DR_AD_URL + " text not null, "
        		+ DR_AD_IMAGE_URL + " text not null, "
            	+ DR_AD_IMAGE + " blob not null, "
                + DR_EXPIRE +" integer not null, "
                + DR_SHOWN +" integer not null );";
  
    protected static final String DATA_TABLE = "dictionary";
    protected static final String DATA_KEY = "_id";
    protected static final String DATA_VALUE = "value";
    private static final String[] DATA_ALL_FIELDS = {DATA_KEY, DATA_VALUE};
    private static final String DATA_CREATE_TABLE_QUERY =
        "create table " + DATA_TABLE + "("+ DATA_KEY+ " text primary key not null, "+ DATA_VALUE+ " text );";    
    
  
    private Context mParentContext;
    private SQLiteDatabase mDb;
    private long mLastInsertId;
    
    protected class DatabaseHelper extends SQLiteOpenHelper{

        public DatabaseHelper(Context context) {
    		super(context, RecallDBM.DATABASE_NAME, null, RecallDBM.DATABASE_VERSION);
    	}

		@Override
		public void onCreate(SQLiteDatabase db) {
			  db.execSQL(RecallDBM.DR_CREATE_TABLE_QUERY);
		  	  db.execSQL(RecallDBM.DATA_CREATE_TABLE_QUERY);
		}

		/**
		 * Runs when DATABASE_VERSION differs from the stored one; both tables are dropped, so all
		 * recalls, counters and log entries are lost and the tables are recreated empty.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			  db.execSQL("DROP TABLE IF EXISTS "+RecallDBM.DR_TABLE);
			  db.execSQL("DROP TABLE IF EXISTS "+RecallDBM.DATA_TABLE);
			  onCreate(db);
		}
    }
   
    protected RecallDBM(Context ctx){
    	this.mParentContext = ctx;
    }
    
    /**
     * Opens the database only once per instance; later calls reuse mDb.
     */
    protected void open(){
    	if(this.mDb == null){
            DatabaseHelper dh = new DatabaseHelper(this.mParentContext);
    		this.mDb = dh.getWritableDatabase();
    	}
    }
      
    protected void close() {
    	if(this.mDb != null)
    		this.mDb.close();
    }
    
    
  //******DR TABLE************************************************************************************



    protected long addDr(Recall r) {
        // A null recall returns -1, the same value SQLiteDatabase.insert gives on failure, so
        // callers can test for -1 in both cases.
        if(r == null)
            return -1;

        Debugger.dbgv("adding TalbeTra : "+r.getRecallId());
        
        ContentValues args = new ContentValues();
        args.put(DR_RECALL_ID, r.getRecallId());
        args.put(DR_TITLE, r.getTitle());
        args.put(DR_ANSWER, r.getAnswer());
        args.put(DR_AD_URL, r.getAdUrl());
        args.put(DR_AD_IMAGE_URL, r.getAdImageUrl());
        // Re-encodes the decoded Bitmap as PNG, so the recall's image must be non-null at this
        // point.
        args.put(DR_AD_IMAGE, r.getAdImageByteArray());
        args.put(DR_EXPIRE, r.getExpire());
        // New rows always start as not shown; setShownDr changes that later.
        args.put(DR_SHOWN, DR_NOT_SHOWN_ENTRY);
        this.mLastInsertId = this.mDb.insert(DR_TABLE, null, args);


		return this.mLastInsertId;
    }
    
    
    /**
     * Deletes the given row and, in the same statement, every row whose expiry has passed. For
     * example at 1000000 seconds, deleteDr(4) removes row 4 and any row with expire 999999 or
     * less, so the returned count can exceed one.
     */
    protected int deleteDr(long rowId) {
        return this.mDb.delete(RecallDBM.DR_TABLE, 
        		RecallDBM.DR_ROW_ID + "=" + rowId +" OR "+
        		RecallDBM.DR_EXPIRE + " < " + System.currentTimeMillis()/1000, null);
    }
    
    
    /**
     * Returns one unexpired recall, or null when none exists or the query fails. Shown rows are
     * not excluded and no order is requested, so which row comes back is up to SQLite.
     */
    protected Recall fetchRecall() {
    	Cursor mCursor = null;
    	Recall recall = null;
    	try{
	   		 mCursor = this.mDb.query(RecallDBM.DR_TABLE, DR_ALL_TABLE_FIELDS,
	        		RecallDBM.DR_EXPIRE + " > " + System.currentTimeMillis()/1000,
	        		null, null, null, null, "1");
	   		 if(mCursor.getCount() != 0){
	   			 mCursor.moveToFirst();
	    			recall= fillRecallData(mCursor);
	    			
	   		 }
	    	}catch(Exception e){
	    		Debugger.dbge(e.toString());
	    	}  finally{
	    		if(mCursor != null && !mCursor.isClosed()){mCursor.close();}
	    	}
    	
       return recall;
    }
    /**
     * Fetches by primary key regardless of expiry or shown state; null when the id is absent or
     * the query fails.
     */
    protected Recall fetchRecall(long rowId) {
    	Cursor c = null;
    	Recall recall = null;
    	try{ 
   		 c = this.mDb.query(RecallDBM.DR_TABLE, DR_ALL_TABLE_FIELDS,
   				 RecallDBM.DR_ROW_ID +"=" + rowId,
        		null, null, null, null, "1");
   		 if(c.getCount() !=0){
   			c.moveToFirst();
   			recall = fillRecallData(c);
   		 }
    	}catch(Exception e){
    		Debugger.dbge(e.toString());
    	}
    	finally{
    		if( c != null && !c.isClosed()){ c.close();  }
    	}
    	
        return recall;
    }

    /**
     * Builds the update only from arguments that are non-null, plus shown when it is 0 or 1, so
     * null or another number leaves that column as it is. Returns true only if at least one column
     * was given, drRowId is not negative and a row was changed.
     */
    protected boolean updateDr(long drRowId, String recallID, String title, String text, String answer, String words, String ad_url, String ad_image_url, ByteArrayBuffer drImage, int shown) {
        ContentValues args = new ContentValues();
        if(recallID!= null)
        	args.put(DR_RECALL_ID, recallID);
        if(title!= null)
        	args.put(DR_TITLE, title);
        if(answer!= null)
        	args.put(DR_ANSWER, answer); 
        if(ad_url!= null)
        	args.put(DR_AD_URL, ad_url);
        if(ad_image_url!= null)
        	args.put(DR_AD_IMAGE_URL, ad_image_url);
        if(drImage!= null)
        	args.put(DR_AD_IMAGE, drImage.toByteArray());
        
        if(shown == DR_SHOWN_ENTRY || shown == DR_NOT_SHOWN_ENTRY)
        	args.put(DR_SHOWN, shown);
       
        int rc = 0;
        if(args.size() != 0  && drRowId >= 0){
        	rc = this.mDb.update(RecallDBM.DR_TABLE, args, RecallDBM.DR_ROW_ID + "=" + drRowId, null);
            if(rc > 0){
            	return true;
            }
        }
       
        return false;
    }
    
    /**
     * Passes null for every field, so only the shown column is written.
     */
    protected boolean setShownDr(long drRowId) {
    	
    	return this.updateDr(drRowId, null, null, null, null, null, null, null, null, DR_SHOWN_ENTRY);
    }


    
    
    //********DATA TABLE***********************************************************************   
  
    protected boolean updateData(String key, Long sum){
    	return this.updateData(key, sum.toString());
     }
    
    protected boolean updateData(String key, String value){
    	 ContentValues args = new ContentValues();
         args.put(DATA_VALUE, value);
         // Changes the value of an existing key only and reports whether a row matched; quote
         // wraps the key so it can sit inside the SQL text.
         return this.mDb.update(RecallDBM.DATA_TABLE, args, RecallDBM.DATA_KEY + "=" + quote(key), null) > 0 ;
     }
    
    
    protected boolean setData(String key, long value) {
    		return this.setData(key, new Long(value));
     }
    
    protected boolean setData(String key, Long value) {
		return this.setData(key, value.toString());
	}
    
    /**
     * Works as an upsert: an existing key is updated, otherwise a new row is inserted. For example
     * setData("count", "5") on an absent key finds nothing to update and inserts the row; a second
     * call then updates it. A null key or value returns false without touching the table.
     */
    protected boolean setData(String key, String value){
     	 if(key == null || value == null)
         		return false;
     	 else if(this.updateData(key, value))
     		 return true;
    
    	 ContentValues initialValues = new ContentValues();
         initialValues.put(DATA_KEY, key);
         initialValues.put(DATA_VALUE, value);
         
         long rowa = this.mDb.insert(DATA_TABLE, null, initialValues);
         if (rowa != -1 )
        	 return true;
  
        	 return false;
      }
    
    
       protected boolean deleteData(String key) {
        
        if( this.mDb.delete(RecallDBM.DATA_TABLE, RecallDBM.DATA_KEY + "=" + quote(key), null)>0)
        	return true;
     	return false;
    }
    
       
       /**
        * Adds to a stored number, with a missing key counting as 0: sumDataValue("n", 3) writes
        * "10" when "7" is stored and "3" when the key is absent.
        */
       protected boolean sumDataValue(String name, long addedValue){
    	   Long val = this.fetchDataLong(name);
    	   if(val == null)
    		   val = 0L;
    	   return this.setData(name, val+addedValue);
      }
       

		/**
		 * Returns 0 when the key is absent, and also when the stored text is not a number, because
		 * the parse error is caught and passed to Debugger.dbge.
		 */
		protected Long  fetchDataLong(String key) {
    	Cursor c = null;
    	Long mResult= new Long(0);
    	try{
       c = this.mDb.query(true, RecallDBM.DATA_TABLE, RecallDBM.DATA_ALL_FIELDS, RecallDBM.DATA_KEY +" = " + quote(key), 
        		null, null, null, null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            mResult = Long.parseLong(c.getString(1));
        }
    	}catch(Exception e){
    		Debugger.dbge(e.toString());
    	}finally{
    		if( c != null && !c.isClosed()){ c.close();  }
    	}	
        return mResult;
    }		
       
       /**
        * Returns an empty string when the key is absent or the query fails, so callers cannot tell
        * a missing key from an empty value.
        */
       protected String fetchDataString(String name){
    		Cursor c = null;
    	   String result = "";
       try{
    		 c = this.mDb.query(true, RecallDBM.DATA_TABLE, RecallDBM.DATA_ALL_FIELDS, RecallDBM.DATA_KEY +"=" + quote(name), 
           		null, null, null, null, null);
           if(c != null && c.getCount() > 0){
        	   c.moveToFirst();
        	   result = c.getString(1);
           }
       	}catch(Exception e){
       		Debugger.dbge(e.toString());
       	}finally{
       		if( c != null && !c.isClosed()){ c.close();  }
       	}
           return result;
      }
       
       
    //******COUNT ROWS**************************************************************************
       
       
       
     protected int getAllDrRowCount(){
    	 return this.getRowCount(RecallDBM.DR_TABLE);
     }    
  
     
     protected int getDataRowCount(){
    	 return this.getRowCount(RecallDBM.DATA_TABLE);
     }    
  
    
     /**
      * Counts every row of the named table, with -1 for a failed query. The name goes straight
      * into the SQL text, so only the table constants should be passed.
      */
     protected int getRowCount(String tableName){
    	 Cursor mResult = null;
    	 int rc = -1;
    	 try{
    		 mResult = this.mDb.rawQuery("SELECT Count(*) FROM "+tableName , null);
    		  if(mResult.moveToFirst()){
    	  		 rc = mResult.getInt(0);
    		  }
    		  mResult.close();
    	 }catch(Exception e){
     		Debugger.dbge(e.toString());
     	}finally{
     		if( mResult != null && !mResult.isClosed()){ mResult.close();  }
     	}

    	return rc;
     }  
 
     
     /**
      * Counts rows whose expiry is still in the future, the same filter fetchRecall uses;
      * RecallFetchService subtracts this from its target to decide how many to fetch. Returns -1
      * on failure.
      */
     protected int getAvailableDrRowCount(){
    	 	Cursor mResult = null;
    	 	int rc = -1;
    	 try{
    	 	mResult = this.mDb.rawQuery("SELECT Count("+RecallDBM.DR_ROW_ID+") FROM "+RecallDBM.DR_TABLE+" WHERE "+RecallDBM.DR_EXPIRE+" > "+(System.currentTimeMillis()/1000) , null);
    	 	if(mResult.moveToFirst()){
     		 rc = mResult.getInt(0);
    	 	}
    	 }catch(Exception e){
      		Debugger.dbge(e.toString());
      	}finally{
      		if( mResult != null && !mResult.isClosed()){ mResult.close();  }
      	}

    	return rc;
     }  
     
    //****LOGS
     
     
     protected int getLogRowCount(){
    	 Cursor mResult = null;
    	 int rc = -1;
    	 try{
    		 // In LIKE an underscore matches any single character, so this counts every key
    		 // starting with log plus at least one more character; all keys made by appendLogEntry
    		 // match.
    		 mResult = this.mDb.rawQuery("SELECT Count(*) FROM "+DATA_TABLE+" WHERE "+DATA_KEY+" LIKE 'log_%' " , null);
    		  if(mResult.moveToFirst()){
    	  		 rc = mResult.getInt(0);
    		  }
    	 }catch(Exception e){
    		Debugger.dbge(e.toString());
    	}finally{
    		if( mResult != null && !mResult.isClosed()){ mResult.close();  }
    	}

    	return rc;
     }  
     
     protected boolean flushLog(){    	 
    	if( this.mDb.delete(RecallDBM.DATA_TABLE, RecallDBM.DATA_KEY + " LIKE 'log_%' ", null)>0)
         	return true;
      	return false;
     }
     
      protected boolean appendLogEntry(String log){
      	// Each entry gets its own key from System.nanoTime, so successive entries land in separate
      	// rows instead of overwriting each other through setData's update path.
      	return this.setData("log_"+System.nanoTime(), log);
      }
      
      
      protected ArrayList<String> getLog(){
        Cursor c = null;
    	ArrayList<String> mArrayList = new ArrayList<String>();
    	
    	try{
    		 // No ORDER BY is given, so entries come back in whatever order SQLite returns them;
    		 // column 1 is the value column.
    		 c = this.mDb.rawQuery("SELECT * FROM "+DATA_TABLE+" WHERE "+DATA_KEY+" LIKE 'log_%' " , null);
    		// For an empty result isAfterLast is already true, so the loop is skipped and an empty
    		// list is returned.
    		c.moveToFirst();
    		while(!c.isAfterLast()){
    			mArrayList.add(c.getString(1));
     			c.moveToNext();
    		}
    	}catch(Exception e){
    		Debugger.dbge(e.toString());
    	}finally{
    		if( c != null && !c.isClosed()){ c.close();  }
    	}
   		return mArrayList;
      }
      
      
     //****OTHER
    
     
     private String quote(String s) {                                              // make string sql usable by escaping and adding quotes
		// For example it's becomes 'it''s', and a null key is quoted as empty.
		return "'"+(s == null ? "" : s.replace("'", "''"))+"'";
	 }
     
    
     
     @Override
     protected void finalize() throws Throwable {
     	this.close();
     	super.finalize();
     }
     
     
     //******HELPERS************************************************************************************
 
     
     private Recall fillRecallData(Cursor rows) {
    	// Reads the columns by position in DR_ALL_TABLE_FIELDS order, advancing column after each
    	// read. The image blob is decoded back into a Bitmap, and shown becomes true only for the
    	// stored value 1.
    	int column = 0;
    	Recall recall = new Recall();
    	
		recall.setRecallRowId(rows.getLong(column++));  
		recall.setRecallId(rows.getString(column++));  
		recall.setTitle(rows.getString(column++)); 
		recall.setAnswer(rows.getString(column++)); 
		recall.setAdUrl(rows.getString(column++)); 
		recall.setAdImageUrl(rows.getString(column++)); 
		recall.setAdImage(rows.getBlob(column++)); 
		recall.setExpire(rows.getInt(column++)); 
		recall.setShown(rows.getInt(column++) == RecallDBM.DR_SHOWN_ENTRY); 
	
        return recall;
    }

    
    
   
}
