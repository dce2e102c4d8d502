/*
 * Supplies request headers for the loader library: every non-null request gets a JSON UTF-8
 * Content-Type header whether or not isGzip is set, and getProxy returns null for every URL.
 */
package com.zentezo.helppoor.common.config;

import android.content.Context;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpRequestBase;

import elmero.loader.dataloader.IHttpHeaderMaker;

public class HpHttpHeaderMaker implements IHttpHeaderMaker{

	
	private static final String TAG = "HpHttpHeaderMaker";
	protected Context mContext;
	
	public HpHttpHeaderMaker(Context context){
		this.mContext = context;
	}
	
	@Override
	public void makeHeader(HttpRequestBase httprequest, boolean isGzip) {
		// A null request is skipped without throwing; addHeader appends, so any Content-Type
		// already on the request stays next to this one.
		if(httprequest != null){
			httprequest.addHeader("Content-Type", "application/json;charset=UTF-8");
		}
			
	}

	@Override
	public HttpHost getProxy(String url) {
		return null;
	}

}
