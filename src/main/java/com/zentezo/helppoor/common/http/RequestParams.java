/*
 * Gathers POST body values and turns them into an Apache HttpClient entity on demand. Text pairs
 * go into a list, files into an insertion-ordered map, and an entity set through setBodyEntity
 * overrides both. getEntity picks the body, getMultiPartEntity builds the multipart form, and
 * toString renders the same values for logs. Nothing is encoded until one of the two entity
 * methods is called, so the charset only matters then.
 */
package com.zentezo.helppoor.common.http;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * Body parameters of a POST request. Text values and files are kept in the order they were added.
 * getEntity gives the body set through setBodyEntity if any, else a multipart body when a file was
 * added, else a form-encoded body.
 */
public class RequestParams {

	private final String charset;
	private final List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();
	/**
	 * LinkedHashMap keeps first-insertion order, so a file replaced under an existing name keeps
	 * its original place in the multipart body.
	 */
	private final Map<String, File> fileParams = new LinkedHashMap<String, File>();
	private HttpEntity bodyEntity;

	/**
	 * Text is encoded as UTF-8.
	 */
	public RequestParams() {
		this("UTF-8");
	}

	public RequestParams(String charset) {
		this.charset = charset;
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new BasicNameValuePair(name, value));
	}

	public void addBodyParameter(List<NameValuePair> nameValuePairs) {
		// A null list is ignored; duplicate names are kept and all sent.
		if (nameValuePairs != null) {
			bodyParams.addAll(nameValuePairs);
		}
	}

	/**
	 * A second file under the same name replaces the first.
	 */
	public void addBodyParameter(String name, File file) {
		fileParams.put(name, file);
	}

	public void setBodyEntity(HttpEntity bodyEntity) {
		this.bodyEntity = bodyEntity;
	}

	/**
	 * @return the request body, or null when no body entity was set and nothing was added
	 */
	public HttpEntity getEntity() {
		if (bodyEntity != null) {
			return bodyEntity;
		}
		if (!fileParams.isEmpty()) {
			return getMultiPartEntity();
		}
		if (!bodyParams.isEmpty()) {
			try {
				// If the charset is unsupported the exception is only printed and the method falls
				// through to return null, so the request goes out without a body.
				return new UrlEncodedFormEntity(bodyParams, charset);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Builds a multipart/form-data body from all text values and files, even when there is no
	 * file. Text parts are sent as text/plain in this object's charset.
	 */
	public HttpEntity getMultiPartEntity() {
		// Charset.forName throws an unchecked exception for an unknown name, unlike the form
		// branch, which only prints its exception.
		Charset cs = Charset.forName(charset);
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, cs);
		// The try covers the whole loop, so a failing text part drops it and all later text parts
		// while the files are still added.
		try {
			for (NameValuePair pair : bodyParams) {
				entity.addPart(pair.getName(), new StringBody(pair.getValue() == null ? "" : pair.getValue(), cs));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		for (Map.Entry<String, File> entry : fileParams.entrySet()) {
			entity.addPart(entry.getKey(), new FileBody(entry.getValue()));
		}
		return entity;
	}

	/**
	 * Lists the text values and file paths, for logging, e.g. "tk=abc&file=/sdcard/a.jpg".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : bodyParams) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// A null value appears here as "null", while the multipart body sends it as empty
			// text.
			sb.append(pair.getName()).append('=').append(pair.getValue());
		}
		for (Map.Entry<String, File> entry : fileParams.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=').append(entry.getValue().getPath());
		}
		return sb.toString();
	}
}
