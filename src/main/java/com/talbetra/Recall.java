/*
 * Holds one recall entry, built either from the server JSON in RecallFetchService or from a
 * campaigns row in RecallDBM.fillRecallData. It keeps the ids, title, answer, ad link, ad image
 * URL and image, expiry time and shown flag. The ad image arrives as bytes and the setAdImage
 * overloads decode it into a Bitmap. getAdImageByteArray turns it back into PNG bytes when the row
 * is written. isValidInfo gates the image download and isValid gates storage, so the image must be
 * set between the two checks.
 */
package com.talbetra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.http.util.ByteArrayBuffer;

class Recall {

	private long recall_row_id;
	private String recall_id;
	private String title;
	private String answer;
	private String ad_url;
	private String ad_image_url;
	private String user_id;
	private Bitmap ad_image;
	/**
	 * Expiry as Unix time in seconds; RecallDBM compares it with System.currentTimeMillis()/1000,
	 * and a value of 0 makes both validity checks fail.
	 */
	private int expire;
	private boolean shown;
	
	private String recall_json;
	
	protected String debug;
	   
	
	protected Recall() {
		
	}
	
	
	protected void setRecallRowId (long drRecallId) {
		this.recall_row_id = drRecallId;
	} 
	
	protected void setAnswer (String drAnswer) {
		this.answer = drAnswer;
	} 
	
    protected void setAdImageUrl(String drImageLink) {
    	this.ad_image_url = drImageLink;
    }
    
	protected void setAdUrl(String drRecallLink) {
		this.ad_url = drRecallLink;
	}

    protected void setShown(boolean drShown) {
    	this.shown = drShown;
    }
    
    protected void setRecallJson(String recallJson) {
    	this.recall_json = recallJson;
    }
    
	protected void setRecallId(String recall_id) {
		this.recall_id = recall_id;
	}

	
	protected void setTitle(String title) {
		this.title = title;
	}


	public void setExpire(int expire) {
		this.expire = expire;
	}

	
	protected boolean setAdImage(Bitmap image) {
		this.ad_image = image;
		if (image == null)
			return true;
		else
			return false;
	}

	
	/**
	 * BitmapFactory.decodeStream gives null for bytes it cannot decode, so unreadable data leaves
	 * ad_image null and isValid false; a null array returns early and keeps the previous image.
	 */
	protected boolean setAdImage(byte[] image) {
		if (image == null) return false;
		return setAdImage(BitmapFactory.decodeStream(new ByteArrayInputStream(image)));
	}


	protected boolean setAdImage(ByteArrayBuffer image) {
		if (image == null) return false;
		return setAdImage(BitmapFactory.decodeStream(new ByteArrayInputStream(image.toByteArray())));
	}
	
	
	protected String getUser_id() {
		return this.user_id;
	}
	
	/**
	 * Requires ad_image to be set; addDr relies on isValid having checked that first. PNG is
	 * lossless, so the quality value 100 has no effect.
	 */
	protected byte[] getAdImageByteArray() {
	    ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    this.ad_image.compress(Bitmap.CompressFormat.PNG, 100, stream);
	    return stream.toByteArray();
	}
	
	protected String getRecallJson() {
		return this.recall_json;
	}
	
	protected String getTitle() {
		return this.title;
	}
	
	protected int getExpire() {
		return this.expire;
	}
	
	protected String getRecallId() {
		return this.recall_id;
	}
	
	protected long getRecallRowId() {
		return this.recall_row_id;
	}
	
	protected String getAnswer() {
		return this.answer;
	}
	
	protected String getAdImageUrl() {
		return this.ad_image_url;
	}
	
	protected String getAdUrl() {
		return this.ad_url;
	}
	
    protected long getDrRecallRowId() {
		return this.recall_row_id;
	}
	
	
    protected Bitmap getAdImage() {
		return this.ad_image;
	}

    protected boolean getShown() {
		return this.shown;
    }
    
    /**
     * Only empty strings are rejected for the text fields, so null passes those checks, except
     * recall_id, which must be non-null because equals is called on it.
     */
    protected boolean isValid() {
    	if (this.recall_id.equals("") ||
    			"".equals(this.title) ||
    			"".equals(this.ad_url) ||
    			"".equals(this.answer)||
    			"".equals(this.ad_image_url) )
    		return false;
    	else if (this.expire == 0) {
    		return false;
    	} else if (this.ad_image == null) {
    		return false;
    	}
    	return true;
    	
    }
    
    /**
     * Same checks as isValid without the image, so it can be used before the image has been
     * downloaded.
     */
    protected boolean isValidInfo() {
    	if (this.recall_id.equals("") ||
    			"".equals(this.title) ||
    			"".equals(this.ad_url) ||
    			"".equals(this.answer)||
    			"".equals(this.ad_image_url) )
    		return false;
    	else if (this.expire == 0) {
    		return false;
    	}
    	return true;
    }
}
