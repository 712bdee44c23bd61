/*
 * Static helpers shared across the SDK: loading bundled image assets, a letter rotation, an MD5
 * hex digest, building a user id from device identifiers, loosely matching a typed answer against
 * a target pattern, and composing the form-encoded parameters every server request starts with.
 * getFetchParams reads TalbeTra's static fields, so it gives meaningful values only after
 * TalbeTra.init has set them. Most methods catch exceptions and return null or a fallback string
 * rather than throwing.
 */
package com.talbetra;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Class containing functions which are used throughout the SDK.
 */
class HelperFunctions {
	
	protected HelperFunctions() {}
	
	/*
	 * Loads an image bundled in the SDK's assets
	 */
	protected static Drawable getDrawable(Context context, String imgName) 
	{
		try{
			// Looks the image up on the classpath under the package's assets folder; a missing
			// resource gives a null stream, the exception that follows is caught, and callers get
			// null.
			InputStream in = context.getClass().getResourceAsStream("/com/talbetra/assets/" + imgName);
			Drawable adFrameDrawable = new BitmapDrawable(in);
			in.close();
			return adFrameDrawable;
		} catch(Exception e) {
			return null;
		}
	}
	 
	 /**
	  * ROT13 rotation of the letters in a string
	  */ 
	 protected static String rot13(String s){
		    char[] c = s.toCharArray();
		    for (int i=0; i<c.length; i++){
		        // Lowercase letters move 13 places within the alphabet, so 'a' becomes 'n' and 'n'
		        // becomes 'a'; characters outside the tested ranges are left as they are.
		        if (c[i]>='a' && c[i]<='m') c[i]+=13;
		        else if (c[i]>='n' && c[i]<='z') c[i]-=13;
		        else if (c[i]>='A' && c[i]<='M') c[i]+=13;
		        else if (c[i]>='A' && c[i]<='Z') c[i]-=13;
		    }
		    return new String(c);
		    }
	 
	protected static String strToMd5(String plaintext) 
	{
		MessageDigest md;
		try 
		{
			md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(plaintext.getBytes());
			byte[] digest = md.digest();
			// Signum 1 makes the digest read as a positive number, so toString(16) never adds a
			// minus sign; it does drop leading zero digits, which the loop puts back: a digest
			// starting with byte 0x0a gives 31 characters and gets one '0' prefixed.
			BigInteger bigInt = new BigInteger(1,digest);
			String hashtext = bigInt.toString(16);
			// Now we need to zero pad it if you actually want the full 32 chars.
			while(hashtext.length() < 32 ){
			  hashtext = "0"+hashtext;
			}
			return hashtext;
		} 
		catch (NoSuchAlgorithmException e) {return null;}	
	}
	
	/**
	 * Get android's phone specific ID.
	 * 
	 * @param c Application's context
	 * @return the android id, or a time based id if it can't be read
	 */
	private static String getPhoneId(Context c) 
	{
		try
		{
			// Appending "" turns a null ANDROID_ID into the string "null" instead of returning
			// null; the fallback differs on every call.
			return (Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID)) + "";
		} 
		catch(Exception e) 
		{
			return "t" + System.nanoTime();
		}
	}    
	    
	/**
	 * Generate a value that is most likely unique for a phone
	 * 
	 * @param parent Activity calling.
	 * @return The value
	 */
	private static String uniquePhoneIdentifier(Activity parent) 
	{
		try 
		{
			final TelephonyManager tm = (TelephonyManager) parent.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
			final String tmDevice, tmSerial, androidId;
			// The "" + prefixes turn null results into "null", so the hashes below never see null.
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();
			androidId = "" + Settings.Secure.getString(parent.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The UUID's upper 64 bits are the Android ID's hash; the lower 64 bits are the device
			// id hash shifted into the top 32 bits, OR'ed with the SIM serial hash.
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
			return deviceUuid.toString();
		} 
		catch(Exception e) 
		{
			// Any exception gives this fixed string, so every device that fails here ends up with
			// the same value.
			return "no_unique_thingy";
		}
	}
	
	/**
	 * Checks in a weak manner if two given words match.
	 * 
	 * @param target A target word to compare user input to.
	 * @param input User input
	 * @return true if accepted word, false otherwise.
	 */
	protected static boolean wordFits(String target, String input) {
		
		// 1 character is allowed to miss
		int maxLengthDifference = 1;
		// and one of the matching characters is allowed to miss
		int maxCharsMissing = 1;
		
		// The target has the form "<length>-<letters>". For target "5-hel", "Hello" passes with
		// nothing missing, "hallo" passes with only 'e' missing, and "halo" passes being one
		// character short; "hxllo" fails because both 'h'… no: it fails only when two or more of
		// h, e, l are absent. A target without a dash or with a non-numeric length throws, since
		// nothing here catches it.
		String[] parts = target.split("-");
		
		// string used for matching part of the word.
		String cha = parts[1].toLowerCase();
		
		input = input.replace(" ", "").toLowerCase();
		
		// length required for the word
		int length = Integer.parseInt(parts[0]);
		
		// length may differ by at most maxLengthDifference
		if (Math.abs(length - input.length()) > maxLengthDifference)
			return false;
		
		
		int charsMissing = 0;
		
		for(int i=0; i<cha.length(); i++) {
			// Only presence is tested, not position or count, so a letter repeated in the pattern
			// is matched by one occurrence in the input, and each absent repeat counts separately
			// toward the limit.
			if (!input.contains(cha.charAt(i) + "")) {
				if (++charsMissing > maxCharsMissing )
					return false;
			}
		}
			
		return true;
	}
		
	/**
	 * Generates an unique ID that combine different things into one.
	 * @param ctx
	 * 	Parent activity to access content resolver and telephony manager
	 * @return
	 * 	Unique User id. 
	 */
	protected static String getUserId(Activity ctx) {
		// The two parts are joined with "-" and then every dash, including those inside the UUID,
		// is removed, giving one hyphen-free string.
		String userId = getPhoneId(ctx) + "-" + uniquePhoneIdentifier(ctx);
		userId = userId.replace("-", "");
		return userId;
	}
	
	/**
	 * Generates basic user information fields as form encoded string.
	 * This is used anywhere where basic send/recieve from the server is done.
	 * @return Form encoded parameters string
	 */
	protected static String getFetchParams() {
		return getFetchParams(0);
	}
	
	/**
	 * Generates basic user information fields as form encoded string.
	 * This is used anywhere where basic send/recieve from the server is done.
	 * @param amount
	 * 	Requested record count from server
	 * @return Form encoded parameters string
	 */
	protected static String getFetchParams(int amount) {
		// The values come from TalbeTra's statics set in init; each is URL-encoded so an '&' or
		// '=' inside one cannot split the form fields.
		String s = String.format("version=%s" +
        		"&resolution=%s" +
        		"&app_id=%s" +
        		"&user_id=%s",
        		URLEncoder.encode(TalbeTra.VERSION),
        		URLEncoder.encode(TalbeTra.sResolution),
        		URLEncoder.encode(TalbeTra.sAppId),
        		URLEncoder.encode(TalbeTra.sUserId));
		// The count field is added only for a positive amount, so getFetchParams() with 0 leaves
		// it out.
		if(amount > 0)
			s += "&count=" + amount; 
		return s;
	}
}
