/*
 * Records user events such as app start, recall shown, answer checked, cancel, ad click, expiry
 * and a not-enough case. Each event becomes a small JSON string appended to the dictionary table
 * through the RecallDBM connection passed in, which must already be open. Every entry carries a
 * timestamp in Unix seconds, and getLog returns the stored strings.
 */
package com.talbetra;

import java.util.ArrayList;

class RecallLogger {
    
    private RecallDBM mDbConnection;
    
    
    /**
     * Seconds since the epoch, cast to int.
     */
    private int time(){
    	return (int) (System.currentTimeMillis()/1000);
    }
    
    protected RecallLogger(RecallDBM mDbConnection){
        this.mDbConnection = mDbConnection;
    }
    
    
    protected boolean appendShowAppLogEntry(){
        String json = "{\"action\":\"start app\",\"timestamp\":"+this.time()+"}";
        return this.mDbConnection.appendLogEntry(json);
    }
    
    /**
     * Stores the recall's expected answer next to the given one; all values are concatenated into
     * the JSON text unchanged.
     */
    protected boolean appendVerifyLogEntry(Recall r, String answer, boolean ok ){
    	String json = "{\"action\":\"verify\",\"recall_id\":\""+r.getRecallId()+"\""+
    			",\"correct\":\""+r.getAnswer()+"\""+
    			",\"answer\":\""+answer+"\""+
    			",\"verify\": "+ (ok? "true" : "false")+
    			",\"timestamp\":"+this.time()+"}";
        return this.mDbConnection.appendLogEntry(json);
    }
    
    
    protected boolean appendCanceledDrLogEntry(Recall r){
    	String json = "{\"action\":\"canceled\",\"recall_id\":\""+r.getRecallId()+"\""+
    			",\"timestamp\":"+this.time()+"}";
        return this.mDbConnection.appendLogEntry(json);
    }
    
    
    protected boolean appendNotEnoughLogEntry(){
              String json = "{\"action\":\"not enough\",\"timestamp\":"+this.time()+"}";
        return this.mDbConnection.appendLogEntry(json);
    }
    
    
    protected boolean appendShowDrLogEntry(Recall r){
         String json = "{\"action\":\"show recall\",\"recall_id\":\""+r.getRecallId()+"\""+
      			",\"timestamp\":"+this.time()+"}";
        return this.mDbConnection.appendLogEntry(json);
    }
    

    protected boolean appendAdClickLogEntry(Recall r){
    	String json = "{\"action\":\"ad click\",\"recall_id\":\""+r.getRecallId()+"\""+
    			",\"timestamp\":"+this.time()+"}";
        return this.mDbConnection.appendLogEntry(json);
    }
    

    protected boolean appendLogEntry(String log){
     return this.mDbConnection.appendLogEntry(log);
    }
    
    protected ArrayList<String> getLog(){
    	return this.mDbConnection.getLog();
    }
    
    
	protected boolean appendDrExpiredLogEntry(Recall recall) {
		 
	    	// expire is written as a quoted string, while timestamp stays a bare number.
	    	String json = "{\"action\":\"recall expired\",\"recall_id\":\""+recall.getRecallId()+"\""+
	    			",\"expire\":\""+recall.getExpire()+"\""+
	    			",\"timestamp\":"+this.time()+"}";
	        return this.mDbConnection.appendLogEntry(json);
	}
    
}
