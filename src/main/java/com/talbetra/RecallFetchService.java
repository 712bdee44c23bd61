/*
 * Tops up the local store of unexpired recalls in the background. doInBackground compares the
 * requested minimum with RecallDBM's count of unexpired rows and, if short, asks the server for
 * the difference. fetchRecalls turns the JSON array reply into Recall objects, fillRecalls
 * downloads each ad image and stores the complete ones, and onPostExecute closes the database
 * afterwards. A static running flag keeps a second task from starting while one is in progress.
 */
package com.talbetra;

import android.content.Context;
import android.os.AsyncTask;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

class RecallFetchService extends AsyncTask<Integer, Void, Boolean>{
	
	private static final String REQUEST_URL = "0.1/get.php";
	
	/**
	 * Shared by all instances, so only one fetch runs at a time; it is set after the early checks
	 * and cleared before doInBackground returns, even after an exception.
	 */
	private static boolean running = false;
	
	private RecallDBM mDbConnection;
	private Context mCtx;
	private int mAmount;
	
	protected RecallFetchService(Context ctx) {
		try {
			this.mCtx = ctx;

		} catch (Exception e) {
			Debugger.dbge(e.toString());
		}
	}

	@Override
	protected Boolean doInBackground(Integer... countArray) {    
		boolean result = false;
		try {
			if(this.mCtx == null)
				return false;
			else if (countArray.length == 0)
				return false;
			else if(running) 
				return false;
			running = true;
		
			this.mDbConnection = new RecallDBM(this.mCtx);
			int countMinimum = countArray[0];
		  
			this.mDbConnection.open();
			int countAvailable = mDbConnection.getAvailableDrRowCount();
		
			// For example a minimum of 5 with 2 unexpired rows requests 3; if the count query
			// failed and gave -1, the request grows to 6.
			this.mAmount = countMinimum - countAvailable;
			if (this.mAmount > 0) {
		
				String requestUrl = "http://core.mobile.adserver.example/" + REQUEST_URL;
				
				Recall[] recalls = this.fetchRecalls(requestUrl, this.mAmount);
	
				result = fillRecalls(recalls);
			}
		} catch (Exception e) {
			Debugger.dbge(e.toString());
			result = false;
		}
		running = false;


		return result;
	}

    /**
     * Downloads an image only for recalls whose text fields and expiry pass isValidInfo; storing
     * then needs isValid, which also requires a decoded image. Returns true when at least one
     * recall reached addDr, and false for a null array.
     */
    private boolean fillRecalls(Recall[] recalls) {
    	boolean result = false;
    	for(int i = 0; recalls != null && i < recalls.length; i++){
					        
    		if(recalls[i].isValidInfo())
    			recalls[i].setAdImage(this.fetchImage(recalls[i].getAdImageUrl()));
    		
    		if(recalls[i].isValid()){
    			this.mDbConnection.addDr(recalls[i]);
       			result = true;
    		}
    	}
		return result;    
	}
        
  
    private Recall[] fetchRecalls(String url, int amount) {
		url = 	url +"?"+ HelperFunctions.getFetchParams(amount);
	   
		 // Any failure, including a non-200 reply, malformed JSON or a missing or non-numeric
		 // expire, is caught and yields null rather than a partial array.
		 try {
 	
			 String responseString = this.fetchGetRequest(url);
					 
		     JSONParser jp = new JSONParser();
		     JSONArray ja = (JSONArray) jp.parse(responseString);
		     Recall[] recalls = new Recall[ja.size()];
		     int pos=0;
		     for(Iterator<JSONObject> i = ja.iterator();i.hasNext();pos++){
		    	 JSONObject jo = i.next();
		    	 Debugger.dbgi(jo.toString());
			     recalls[pos] = new Recall();
			     Debugger.dbgi(String.valueOf(jo.get("expire")));
			     // String.valueOf accepts expire both as a JSON number, which the parser returns
			     // as a Long, and as a quoted string. A missing key gives the text null and makes
			     // parseInt throw.
			     int exp = Integer.parseInt(String.valueOf(jo.get("expire")));
			     recalls[pos].setExpire(exp);
			     recalls[pos].setTitle((String)jo.get("title"));
			     recalls[pos].setAdUrl((String)jo.get("ad_url"));
		    	 recalls[pos].setAdImageUrl((String)jo.get("ad_image_url"));
		      	 recalls[pos].setAnswer((String)jo.get("answer"));
		    	 recalls[pos].setRecallId((String)jo.get("recall_id"));   
		     }
		     return recalls;
		     
	    } catch (ClientProtocolException e) {
	    	Debugger.dbge(e.toString());
	    } catch (IOException e) {
	    	Debugger.dbge(e.toString());
	    } catch (ParseException e) {
	    	Debugger.dbge(e.toString());
	    } catch (Exception e) {
	    	Debugger.dbge(e.toString());
	    	Debugger.printStack(e);
	    }
		return null;
	}

	private String fetchGetRequest(String url) throws ClientProtocolException,	IOException {
    	 HttpClient httpclient = new DefaultHttpClient();
    	 
    	 String responseString = null;
    	 HttpGet httpget = new HttpGet(url);
         HttpResponse response = httpclient.execute(httpget);
         StatusLine statusLine = response.getStatusLine();
         // Only status 200 returns a body; any other status closes the response content and throws
         // IOException carrying the reason phrase, which fetchRecalls catches.
         if(statusLine.getStatusCode() == HttpStatus.SC_OK){
             ByteArrayOutputStream out = new ByteArrayOutputStream();
             response.getEntity().writeTo(out);
             out.close();
             // Decodes the body with the platform default charset.
             responseString = out.toString();
         } else{
             //Closes the connection.
             response.getEntity().getContent().close();
             throw new IOException(statusLine.getReasonPhrase());
         }
		return responseString;
    }


    /**
     * Reads the whole image into a ByteArrayBuffer one byte at a time through a 128-byte buffered
     * stream. A malformed URL or a read error returns null, which setAdImage treats as no image.
     */
    private ByteArrayBuffer fetchImage(String imageUrl){
    	

	        ByteArrayBuffer baf = new ByteArrayBuffer(128);
	        try
	        {
	            URL url = new URL(imageUrl);
	            URLConnection ucon = url.openConnection();

	            /*
	             * Define InputStreams to read from the URLConnection.
	             */
	            InputStream is = ucon.getInputStream();
	            BufferedInputStream bis = new BufferedInputStream(is, 128);
	            /*
	             * Read bytes to the Buffer until there is nothing more to read(-1).
	             */
	            int current = 0;
	            while ((current = bis.read()) != -1){
	                baf.append(current);
	            }
	            return baf;
	        }
	        catch (MalformedURLException e)
	        {
	        	Debugger.dbge("bad recall image url "+e.toString());
	        } catch (IOException e)
	        {
	        	Debugger.dbge("error reading image "+e.toString());
	        }
			return null;
    }
    
    
	@Override
	protected void onPostExecute(Boolean result) {
		try{
			if(this.mDbConnection != null)
				this.mDbConnection.close();
		}catch (Exception e) {
			Debugger.dbge(e.toString());
		}
	}   
}
