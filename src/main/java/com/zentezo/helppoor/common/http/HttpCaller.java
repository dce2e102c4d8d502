package com.zentezo.helppoor.common.http;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import elmero.loader.dataloader.DataLoader;
import elmero.loader.dataloader.DefaultHttpHeaderMaker;
import elmero.uiframe.parser.JsonBaseParser;

public class HttpCaller {

	/**
	 * 同步HTTP（POST）请求 
	 * @param context activity
	 * @param url url请求
	 * @param params 参数
	 * @param parser 解析JsonObject
	 * */
	public void sendSyncRequest(Context context, String url, RequestParams params, JsonBaseParser parser, DataLoader.OnLoadEvent callBack) {
		DataLoader ble = DataLoader.getDefault(context); 
		// Keeps the default headers and adds a Charset header after them.
		ble.loadUrl(url, params.getEntity(), new DefaultHttpHeaderMaker(context) {
			@Override
			public void makeHeader(HttpRequestBase hr, boolean isgzip) {
				super.makeHeader(hr, isgzip);
				if(hr!=null){
					hr.addHeader("Charset", "utf-8");
				}
			}
		}, parser, callBack);
	}

	/**
	 * 同步HTTP（POST）请求
	 * @param context activity
	 * @param url url请求
	 * @param params 参数
	 * @param parser 解析JsonObject
	 * */
	public void sendSyncRequest(Context context, String url, RequestParams params, JsonBaseParser parser) {
		DataLoader ble = DataLoader.getDefault(context); 
		ble.loadUrl(url, params.getEntity(), new DefaultHttpHeaderMaker(context), parser);
	}
	

	/**
	 * 同步HTTP（POST）请求, Json 格式
	 * @param context activity
	 * @param url url请求
	 * @param jsonObj 参数
	 * @param parser 解析JsonObject
	 * */
	public void sendSyncRequest(Context context, String url, JSONObject jsonObj, JsonBaseParser parser) {
		// If encoding fails, the error is only logged; no request is sent and the parser is never
		// called.
		try {
			DataLoader ble = DataLoader.getDefault(context);
			StringEntity entity = new StringEntity(jsonObj.toString(), "UTF-8");
			// Unlike the overload with a progress callback, this one sets a JSON content type and
			// encoding on the body.
			entity.setContentEncoding("UTF-8");
	        entity.setContentType("application/json");
			ble.loadUrl(url, entity, new DefaultHttpHeaderMaker(context), parser);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * 同步HTTP（POST）请求 Json,加载进度
	 * @param context activity
	 * @param url url
	 * @param parser 解析JsonObject
	 * */
	public void sendSyncRequest(Context context, String url, JSONObject jsonObj, JsonBaseParser parser, DataLoader.OnLoadEvent callBack) {
		try {
			DataLoader ble = DataLoader.getDefault(context);
			HttpEntity entity = new StringEntity(jsonObj.toString(), "UTF-8");
			ble.loadUrl(url, entity, new DefaultHttpHeaderMaker(context), parser, callBack);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 同步HTTP（GET）请求,加载进度
	 * @param context activity
	 * @param url url
	 * @param parser 解析JsonObject
	 * */
	public void sendSyncRequest(Context context, String url, JsonBaseParser parser, DataLoader.OnLoadEvent callBack) {
		DataLoader ble = DataLoader.getDefault(context); 
		// The String cast tells the compiler which loadUrl overload to use for a null body, so
		// this is sent as a GET.
		ble.loadUrl(url, (String)null, new DefaultHttpHeaderMaker(context), parser, callBack);
	}
	
	/**
	 * 同步HTTP（GET）请求
	 * @param context activity
	 * @param url url
	 * @param parser 解析JsonObject
	 * */
	public void sendSyncRequest(Context context, String url, JsonBaseParser parser) {
		DataLoader ble = DataLoader.getDefault(context); 
		ble.loadUrl(url, (String)null, new DefaultHttpHeaderMaker(context), parser);
	}

}
