/*
 * Background task that uploads the log rows kept in the local database and deletes them only after
 * the server's JSON reply has a "response" of "ok". doInBackground opens the database, optionally
 * records an app start first, and posts only when rows exist; fetchPostRequest sends the body
 * built by getPostRequestString and parses the reply; onPostExecute closes the database on the UI
 * thread. A static running flag makes a sync that starts while another is underway return false at
 * once.
 */
package com.talbetra;

import android.content.Context;
import android.os.AsyncTask;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 向服务端发送那些留在logtable的log
 * 服务端在手机收到log的时候返回ok
 * 当收到服务端返回的ok时，手机端清空已经发送了的log
 */
class LogSyncService extends AsyncTask<Integer, Void, Boolean> {
	
	// Path of the log endpoint on the server
	private final static String LOG_URL = "0.1/log.php";
	
	/**
	 * When true, an app-start entry is written before the upload, so it goes out in the same
	 * batch; TalbeTra passes true only for its first instance in the process.
	 */
	private boolean mAddStartAppCounter = false;
	
	/*
	 * 静态时：双方共享代码同一份！【static变量+static方法】任意线程执行该方法时：访问同一个静态变量并 读取或写入！
	 */
	private static boolean running = false;
	
	// database
	private RecallDBM mDbConnection;
	private Context mCtx;		
	
	protected LogSyncService(Context ctx) {
		try {
			
			Debugger.dbgi("LogSyncService started");
			mCtx = ctx;
		} catch(Exception e) {
			Debugger.dbge(e.toString());
		}
	}
	//add one arg other than Context
	protected LogSyncService(Context ctx, boolean addStartAppCounter) {
		try {
			
			Debugger.dbgi("LogSyncService started");
			mCtx = ctx;
			mAddStartAppCounter = addStartAppCounter;
		} catch(Exception e) {
			Debugger.dbge(e.toString());
		}
	}	
	 
	@Override
	protected Boolean doInBackground(Integer... arg0) {
		boolean result = false;
		try 
		{
			// Returning before running is set leaves the flag to whichever sync holds it.
			if(mCtx == null)
				return false;
			// start only if not already running
			if(running)
				return false;			
			
			// Set before any database work; it is cleared at the end of this method on success and
			// after caught exceptions alike.
			running = true;			
			
			
			// The connection stays open after this method returns; onPostExecute closes it.
			mDbConnection = new RecallDBM(mCtx);
			
			mDbConnection.open();	
			//app启动计数加1，在上传日志之前。
			
			if(mAddStartAppCounter)
			{
				RecallLogger rl = new RecallLogger(mDbConnection);
				
				rl.appendShowAppLogEntry();
			}
			
			// if we have logs
			if(mDbConnection.getLogRowCount() > 0) {
				Debugger.dbgi("log rowcount is bigger than 0");
				// With no rows, result stays false, so an empty log reports false although nothing
				// failed.
				result = fetchPostRequest();
			}				
				
		} 
		catch(Exception e)
		{
			Debugger.dbge(e.toString());
			result = false;
		}
		
		running = false;
		return result;
	}
	
	/**
	 * Sends messages from the recall database to the server.
	 * 
	 * @return true
	 * 		On successful operation
	 * @return false
	 * 		Otherwise
	 */

	//向服务器发送event信息
	protected boolean fetchPostRequest() 
	{
		try {	
			Debugger.dbgi("Sending Data");
			
			// Send data
			String urlStr = TalbeTra.DOUBLE_RECALL_SERVER + LOG_URL;
	        URL url = new URL(urlStr);
	        URLConnection conn = url.openConnection();
	        // setDoOutput makes the HTTP request send the written body as a POST.
	        conn.setDoOutput(true);
	        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
	        wr.write(getPostRequestString());
	        wr.flush();
	        wr.close();
	        
	        // Response from the server should be validated
			Debugger.dbgi("Receiving response");
			// The reply is joined into one string with line breaks dropped before it is parsed.
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()), 8192);
			String line;
			String json = "";
			while((line = rd.readLine()) != null) {
				json += line;
			}
			rd.close();	
			
			// Now lets make some json parsing out of this
			JSONParser jp = new JSONParser();
			// A reply that is not a JSON object, or one without a "response" key, throws here or
			// on the next check; such exceptions are caught in doInBackground, and the log is
			// kept.
			JSONObject jo = (JSONObject)jp.parse(json); //Convert the input to a JSONObject
			
			Debugger.dbgv("response " + jo.toString());
			
			//"ok" + not empty = good
			if(jo != null && "ok".equals(jo.get("response").toString().toLowerCase())) {
				// On Success flush the log
				mDbConnection.flushLog();
			}
			else 
			{
				Debugger.dbge("wrong response from server. Server is being werid, or just gson"
						+ "doesnt know how to parse the response!! I bet it's all GSONs fault!");
				return false;
			}
			
		} catch (IOException e) {
			Debugger.dbge(e.toString());
	        return false;
		} catch (ParseException pe) {
			Debugger.dbge(pe.toString());
			return false;
		}
		
		Debugger.dbgi("Response ok, log cleared");
		return true;
	}
	
	/**
	 * Builds the form encoded post body with all log entries as a json array
	 * 
	 * @return String as form encoded format
	 */
	//拼接log，组合field_fetch字段。
	private String getPostRequestString() 
	{
		String data = "[";	
		ArrayList<String> logEntries = mDbConnection.getLog();
		if (logEntries.isEmpty())
			return null;			

		// Entries "{a}" and "{b}" build "[{a},{b}," and appending "]]]" then replacing ",]]]" with
		// "]" gives "[{a},{b}]".
		Iterator<String> it = logEntries.iterator();
		
		while(it.hasNext()) {
			data += it.next() + ",";
		}
		
		// close the array, dropping the trailing comma
		data = (data + "]]]").replace(",]]]", "]");
		
		//fetch string specified
		String s = HelperFunctions.getFetchParams();
		// The JSON array goes in the data field, after the shared fetch parameters.
		s += "&data=" + URLEncoder.encode(data);
		
		return s;
	}
	
	@Override
	protected void onPostExecute(Boolean result) 
	{
		try 
		{
			// mDbConnection is null when doInBackground returned before opening it.
			if(mDbConnection != null)
				mDbConnection.close();
		} catch(Exception e) 
		{
			Debugger.dbge(e.toString());
		}
	}
}
