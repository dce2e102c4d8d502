/*
 * Decodes a WBXML-encoded WML stream into indented XML text, entirely inside the constructor, then
 * serves that text as bytes. The constructor walks the pull-parser events. It writes start tags
 * with escaped attributes, end tags followed by a newline, and escaped text. The finished string
 * backs a ByteArrayInputStream, and every read method delegates to it. Parse and I/O errors
 * therefore surface from the constructor, and close shuts both the buffer and the source.
 */
package org.kxml2.wap4asp.wml;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.wap4asp.WbxmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import elmero.util.AspLog;

public class WmlcInputStream extends InputStream {

	private static final String TAG = "WMLCInputStream";
	/**
	 * Kept only so that close can close the source stream as well.
	 */
	private InputStream mSrcInputStream = null;
	private ByteArrayInputStream mByteArrayInputStream = null;
	
	public WmlcInputStream(InputStream srcInputStream) throws XmlPullParserException,
			IOException {
		
		try{
			WbxmlParser parser = Wml.createParser();
			mSrcInputStream = srcInputStream;
			parser.setInput(srcInputStream, null);
			int type = parser.getEventType();
			StringBuffer sb = new StringBuffer();
			StringBuffer linesb = new StringBuffer();
			// Nesting depth. A start tag is indented by the current depth and then increments it.
			// An end tag decrements first, so it lines up with its opening tag: for
			// <wml><card></card>, card and </card> get one tab each.
			int uptab = 0;
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type)
				{ 
					case XmlPullParser.START_DOCUMENT:	
						break;
					case XmlPullParser.START_TAG:
						String startTag = parser.getName();
						
						for(int i = 0; i < uptab; i++)	{
							linesb.append("\t");
						}
						linesb.append("<" + startTag);
						for (int i = 0; i < parser.getAttributeCount(); i++)
	  				    {
		  				    String attrName = parser.getAttributeName(i);
		  				    String attrValue = parser.getAttributeValue(i);
		  				    // Any stray '&' in an attribute value becomes &amp; before the value
		  				    // is written inside double quotes.
		  				    attrValue = encodeAmpCode(attrValue);
		  				    linesb.append(" ").append(attrName).append('=').append('"').append(attrValue).append('"');
	  				    }
						
						linesb.append(">");
						uptab++;
						break;
					case XmlPullParser.END_TAG:
						String endTag = parser.getName();
						uptab--;
						
						for(int i = 0; i < uptab; i++)	{
							linesb.append("\t");
						} 
						linesb.append("</").append(endTag).append(">\n");
						break;
					case XmlPullParser.TEXT:
						String t = parser.getText();
						// In text, ampersands are escaped first and '<' then becomes &lt;, so the
						// &lt; that this step inserts is not escaped again.
						linesb.append(encodeAmpCode(t).replace("<", "&lt;"));
						break;
				}
				linesb.toString();
				// Each event's output is added to the document, and the line buffer is cleared for
				// the next event.
				sb.append(linesb.toString());
				linesb.setLength(0);
				type = parser.next();
			}
			AspLog.w(TAG, sb.toString());
			// getBytes uses the platform default charset for the decoded text.
			mByteArrayInputStream = new ByteArrayInputStream(sb.toString().getBytes());
		}catch(XmlPullParserException e){
			throw e;
		}catch(IOException e){
			throw e;
		}
	}

	@Override
	public int read() throws IOException {
		// After construction, reads come only from the in-memory copy and never from the source
		// stream.
		return mByteArrayInputStream.read();
	}
	
	@Override
	public void close() throws IOException {
		// Closes the in-memory buffer, then the original source stream.
		mByteArrayInputStream.close();
		mSrcInputStream.close();
		super.close();
	}
	
	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		return mByteArrayInputStream.read(buffer, offset, count);
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return mByteArrayInputStream.read(buffer);
	}

	/**
	 * Turns every '&' not starting amp;, lt;, gt;, apos;, quot; or nbsp; into "&amp;". Null or
	 * empty gives "". E.g. "a&b&lt;c" becomes "a&amp;b&lt;c".
	 */
	public static String encodeAmpCode(String src)
	{
		if(TextUtils.isEmpty(src)) {
			return "";
		}
		
		String[] substr = src.split("&");
		StringBuilder sb = new StringBuilder();
		int i = 0;
		boolean encoded = false;
		for(String ss : substr)
		{
			// Every piece after the first was preceded by an '&'. That '&' is restored as-is when
			// an entity follows, and is escaped otherwise. A leading '&' yields an empty first
			// piece.
			if(i > 0) {
				if(startWithToken(ss)) {
					sb.append("&");
				} else {
					sb.append("&amp;");
					encoded = true;
				}
			}
			if(ss != null) {
				sb.append(ss);
			}
			
			i++;
		}
		
		// Both the input and the result are logged only when at least one '&' was escaped.
		if(encoded) {
			AspLog.i(TAG, "encodeAmp src="+src);
			AspLog.i(TAG, "encodeAmp dst="+sb.toString());
		}
		
		return sb.toString();
	}
	
	/**
	 * Matching includes the ';', so "&amp" without it still gets escaped.
	 */
	private static final String[] TOKEN = {"amp;","lt;", "gt;", "apos;", "quot;", "nbsp;"};
	/**
	 * Returns true when the text begins with one of the TOKEN entries; null gives false.
	 */
	private static boolean startWithToken(String startstr)
	{
		if(startstr == null) {
			return false;
		}
		
		for(String token : TOKEN)
		{
			if(startstr.startsWith(token)) {
				return true;
			}
		}
		return false;
	}
}
