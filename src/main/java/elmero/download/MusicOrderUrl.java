/*
 * Recognises URLs whose requestid query parameter is "music_download" and wraps them as comparable
 * values. The parse methods read requestid and musicId from the query. An empty string, any other
 * requestid, or an exception while parsing gives null. Two parsed values are equal when their
 * music ids match, or failing that when their full URLs match. hashCode and toString use the music
 * id when there is one, and the URL otherwise.
 */
package elmero.download;

import android.net.Uri;
import android.text.TextUtils;

import elmero.util.Utils;

public class MusicOrderUrl extends AbstractOrderUrl {
	
	String mUrl;
	
	String mRequestId;
	
	String mMusicId;
	
	static final String MUSIC_ORDER_REQUEST = "music_download";
	
	public static AbstractOrderUrl parseFrom(Uri uri) {
		return parseFrom_2(uri);
	}
	
	public static AbstractOrderUrl parseFrom(String uri) {
		return parseFrom_3(uri);
	}
	
	MusicOrderUrl(String requestId, String musicid){
		mRequestId = requestId;
		mMusicId = musicid;
	}
	
	/**
	 * Utils.isHttpUrl must accept the string first; after that, only the requestid parameter
	 * decides.
	 */
	public static boolean isOrderUrl (String uri) {
		if (!Utils.isHttpUrl(uri)){
			return false;
		}
		
		Uri u = Uri.parse(uri);
		
		String subcate = u.getQueryParameter("requestid");
		return isMusicOrderRequestId(subcate);	
	}
	
	public static boolean isMusicOrderRequestId(String requestId){
		return MUSIC_ORDER_REQUEST.equals(requestId);
	}
	
	public static MusicOrderUrl parseFrom_2 (Uri uri){
		MusicOrderUrl murl = null;
		try{
			String requestId = uri.getQueryParameter("requestid");
			if (!isMusicOrderRequestId(requestId)){
				murl = null;
			}else{
				String musicId = uri.getQueryParameter("musicId");
				murl = new MusicOrderUrl(requestId, musicId);
				// Keeps the whole URI text so equals can fall back to it when the music ids do not
				// match.
				murl.mUrl = uri.toString();
			}
		}catch(Exception e){
			murl = null;
		}
		
		return murl;
	}
	
	public static MusicOrderUrl parseFrom_3(String uri){
		MusicOrderUrl torder = null;
		if (!TextUtils.isEmpty(uri)){
			try{
				Uri u = Uri.parse(uri);
				torder = parseFrom_2(u);
			}catch(Exception e){
				torder = null;
			}
		}
		return torder;
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof MusicOrderUrl) || o == null)
			return false;
		
		MusicOrderUrl murl = (MusicOrderUrl)o;
		if (!TextUtils.isEmpty(mRequestId))
		{
			if (mRequestId.equals(murl.mRequestId))
			{
				if(MUSIC_ORDER_REQUEST.equals(mRequestId))
				{
					// a matching music id decides; otherwise fall back to the full url
					if (!TextUtils.isEmpty(mMusicId) && mMusicId.equals(murl.mMusicId)){
						return true;
					}
					
					if (!TextUtils.isEmpty(mUrl)){
						return mUrl.equals(murl.mUrl);
					}
					
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Two empty inputs give false, not true. Otherwise the string that parses is compared with the
	 * other's parse result, so a music URL compared with a string that fails to parse gives false.
	 */
	public static boolean compareEqual(String sta, String std)
	{
		if(TextUtils.isEmpty(sta) && TextUtils.isEmpty(std))
			return false;
		
		MusicOrderUrl mfirst = parseFrom_3(sta);
		MusicOrderUrl msecond = parseFrom_3(std);
		
		if(mfirst != null)
		{
			return mfirst.equals(msecond);
		}
		
		if(msecond != null)
		{
			return msecond.equals(mfirst);
		}
		return false;	
	}
	
	public String toString() {
		if (!TextUtils.isEmpty(mMusicId)) {
			return mMusicId;
		}
		return mUrl;
	}
	
	/**
	 * The hash is cached on first use; a string whose hash is 0 is rehashed on every call.
	 */
	private int mHashCode = 0;
	public int hashCode() {
		if (mHashCode == 0) {
			mHashCode = toString().hashCode();
		}
		return mHashCode;
	}
}
