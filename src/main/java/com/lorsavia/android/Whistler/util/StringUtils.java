/*
 * Static string helpers for HTML tag stripping, numeric-entity escaping, date-name localization
 * through string resources, MD5 hex digests, adding URL query parameters, email checks, bounded
 * replacement, file names from URLs and random strings. The only shared state is the compiled
 * patterns and the hex digit table, none of which change.
 */
package com.lorsavia.android.Whistler.util;

import android.content.Context;
import android.net.Uri;
import android.text.Html;

import com.lorsavia.android.Whistler.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Matches from '<' up to the next '>' or to the end of input. So "a <b>x</b>" becomes "a x",
     * and an unclosed "a<b" loses "<b".
     */
    final static Pattern htmlTagPattern = Pattern.compile("<[^>]*(>|$)");
    final static Pattern emailPattern = Pattern.compile(
            "[\\w\\-\\.\\#\\$\\%\\&\\'\\*\\+\\-\\/\\=\\?\\^\\_\\`\\{\\|\\}\\~]+@([a-z0-9A-Z\\-]+\\.)+[a-zA-Z]{2,6}");

    /**
     * Strips HTML tags from a string and returns its plain text.
     * <P>
     * 
     * @param html
     *            The HTML string to convert, can be null.
     * @return The plain text, never null.
     */
	public static String htmlToText(String html) {
		// Tags are stripped first; Html.fromHtml then decodes entities such as "&amp;".
		if (html != null && html.indexOf('<') >= 0) {
			Matcher m = htmlTagPattern.matcher(html);
			html = m.replaceAll("");
		} else if (html == null) {
			html = "";
		}
		return Html.fromHtml(html).toString();
	}
    
	/**
	 * Works per UTF-16 unit, so a character outside the BMP becomes two entities, one per
	 * surrogate. A null str throws NullPointerException.
	 */
	public static String fixCharEncoding(String str) {
		 StringBuffer sb = new StringBuffer();   
		 int len = str.length();   
		 for (int i = 0; i < len; i++)  {       
			 char ch = str.charAt(i);    
			 // Every char from 127 up becomes a numeric entity, so "é" becomes "&#233;".
			 if (ch >= 127) {
				 sb.append("&#" + (int)(ch)  + ";");     
			 } else {
				 sb.append(ch);
			 }
		 }   
		 return sb.toString();
	}
	
	/**
	 * Splits on single spaces and expects parts in the order weekday, day, month, year; it returns
	 * "weekday, month day, year" with both names localized. Fewer than four parts throws
	 * ArrayIndexOutOfBoundsException, extra parts are ignored, and a double space yields an empty
	 * part that shifts the fields.
	 */
	public static String translateDate(String dateStr, Context c) {
		String[] dateParts = dateStr.split(" ");
		String weekday = getWeekday(dateParts[0], c);
		String day = dateParts[1];
		String month = getMonth(dateParts[2], c);
		String year = dateParts[3];
		return weekday + ", " + month + " " + day + ", " + year;
	}
    
	/**
	 * Matches exact, case-sensitive English three-letter abbreviations. Anything else returns the
	 * literal "Unknown Weekday", which is not localized.
	 */
	public static String getWeekday(String enWeekday, Context c) {
		if (enWeekday.equals("Mon")) { 
			return c.getString(R.string.Mon); 
		} else if (enWeekday.equals("Tue")) { 
			return c.getString(R.string.Tue);
		} else if (enWeekday.equals("Wed")) { 
			return c.getString(R.string.Wed);
		} else if (enWeekday.equals("Thu")) { 
			return c.getString(R.string.Thu);
		} else if (enWeekday.equals("Fri")) { 
			return c.getString(R.string.Fri);
		} else if (enWeekday.equals("Sat")) { 
			return c.getString(R.string.Sat);
		} else if (enWeekday.equals("Sun")) {
			return c.getString(R.string.Sun); 
		} 
		return "Unknown Weekday";
	}
	
	/**
	 * Same rule as getWeekday: only exact "Jan" to "Dec" are translated, and others give the
	 * literal "Unknown Month".
	 */
	public static String getMonth(String enMonth, Context c) {
		if (enMonth.equals("Jan")) { 
			return c.getString(R.string.Jan); 
		} else if (enMonth.equals("Feb")) { 
			return c.getString(R.string.Feb);
		} else if (enMonth.equals("Mar")) { 
			return c.getString(R.string.Mar);
		} else if (enMonth.equals("Apr")) { 
			return c.getString(R.string.Apr);
		} else if (enMonth.equals("May")) { 
			return c.getString(R.string.May);
		} else if (enMonth.equals("Jun")) { 
			return c.getString(R.string.Jun);
		} else if (enMonth.equals("Jul")) {
			return c.getString(R.string.Jul); 
		} else if (enMonth.equals("Aug")) { 
			return c.getString(R.string.Aug);
		} else if (enMonth.equals("Sep")) { 
			return c.getString(R.string.Sep);
		} else if (enMonth.equals("Oct")) { 
			return c.getString(R.string.Oct);
		} else if (enMonth.equals("Nov")) { 
			return c.getString(R.string.Nov);
		} else if (enMonth.equals("Dec")) {
			return c.getString(R.string.Dec);
		}
		return "Unknown Month";		
	}
    
    /**
     * Returns 32 lowercase hex characters, or null if the MD5 algorithm is unavailable. getBytes()
     * uses the platform default charset, so the hash of non-ASCII input depends on it.
     */
    public static String getMD5(String signature)
    {
    	String resultHash = null;
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");

            //Update the hash with the bytes of the input string
            md.update(signature.getBytes());
            
            // calculate the resulting message digest
            resultHash = new String(encodeHex(md.digest()));
        }
        catch (NoSuchAlgorithmException ex)
        {
        }
        return resultHash;
    }

    private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5',
        '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    
    public static char[] encodeHex(byte[] data)
    {
        final int l = data.length;
        final char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++)
        {
            // Masking before the shift matters because the byte is sign-extended to int. For byte
            // 0xA5 (-91), 0xFFFFFFA5 & 0xF0 = 0xA0, and >>> 4 gives 10, which is 'a'; 0x0F &
            // data[i] gives 5, so the pair is "a5".
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS[0x0F & data[i]];
        }
        return out;
    }
    
    /**
     * Add a parameter name-value pair to a given url.  Checks to see if '?' has already
     * been added to the url.  If it has been then appends param with '&' instead of '?'.
     * Also handles when the url contains an anchor.  In that case param gets added
     * in the correct location.
     * 
     * @param url
     * @param paramName
     * @param paramValue
     * @return url with name-value pair appended correctly.
     */
	public static String addParameterToURL(String url, String paramName,
			String paramValue) {
		int qMarkIndex = url.indexOf('?');
		int poundIndex = url.indexOf('#');
		char paramDelim = '?';
		if (qMarkIndex != -1) {
			paramDelim = '&';
		}
		String param = paramDelim + Uri.encode(paramName) + '=' + Uri.encode(paramValue);
		
		if (poundIndex == -1) {
			url += param;
		} else {
			url = url.substring(0,poundIndex) + param + url.substring(poundIndex);
		}
		
		return url;
	}
	
    public static boolean isValidEmail(String emailAddress) {
    	if (emailAddress == null) {
    		emailAddress = "";
    	} else {
    		emailAddress = emailAddress.trim();
    	}
        
    	Matcher m = null;
    	boolean result = false;
    	if (!(emailAddress.equals("")) && (m = emailPattern.matcher(emailAddress)) != null) {
    		result = m.matches();
    	}
    	return result;
    }
    
	/**
	 * Returns the first argument that is neither null nor empty, or null if there is none,
	 * including when called with no arguments.
	 */
	public static String getFirstValid(String... values) {
		for (String val : values) {
			if (val != null && val.length() > 0) {
				return val;
			}
		}
		return null;
	}

	public static boolean isEmpty(String s) {
		return (s == null || s.length() == 0);
	}
	

	/**
	 * A negative max never reaches zero when decremented, so it means no limit; replaceAll relies
	 * on this by passing -1. Matches do not overlap because the search resumes after each replaced
	 * match: replace("aaaa", "aa", "b", -1) gives "bb", and replace("aaa", "a", "b", 2) gives
	 * "bba". Null or empty arguments, max 0 or no match return text itself.
	 */
	public static String replace(String text, String searchString, String replacement, int max) {
		if (text == null || isEmpty(searchString) || replacement == null || max == 0 || text.indexOf(searchString) < 0)
		{
			return text;
		}
		int start = 0;
		int end = text.indexOf(searchString, start);
		if (end == -1)
		{
			return text;
		}
		int replLength = searchString.length();
	
		StringBuilder buf = new StringBuilder(text.length());
		while (end != -1)
		{
			buf.append(text.substring(start, end)).append(replacement);
			start = end + replLength;
			--max;
			if (max == 0)
			{
				break;
			}
			end = text.indexOf(searchString, start);
		}
		buf.append(text.substring(start));
		return buf.toString();
	}

	public static String replaceOnce(String text, String searchString, String replacement)
	{
		return replace(text, searchString, replacement, 1);
	}

	public static String replaceAll(String text, String searchString, String replacement)
	{
		return replace(text, searchString, replacement, -1);
	}
	
	public static String getFileNameFromURL(String url) {
		String name = url;
		if (name != null) {
			// Takes the part after the last '/' before the first '?' up to that '?'.
			int qix = name.indexOf('?');
			if (qix < 0) { qix = name.length(); }
			int ix = name.lastIndexOf('/', qix) + 1;
			name = name.substring(ix, qix);
		}
		return name;
	}
	
    /**
     * Picks each character uniformly from 62 letters and digits; index i ranges from 0 to 61
     * because Math.random() is below 1. A zero or negative length returns "".
     */
    public static String generateRandomString(int length) {
        StringBuffer randomString = new StringBuffer();
        String characters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        int charactersLength = characters.length();
        for (int x = 0; x < length; x++) {
            int i = (int) (Math.random() * charactersLength);
            randomString.append(characters.charAt(i));
        }
        return randomString.toString();
    }
}
