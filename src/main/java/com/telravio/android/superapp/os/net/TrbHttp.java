/*
 * Wraps OkHttp for asynchronous GET, multipart form POST and single-file upload to the address in
 * url. Each request builds a new client from the timeout fields via buildOkHttpClient, lets
 * subclasses fill headers and form fields through the two onBuild hooks, then enqueues the call
 * with the caller's callback. The latest Call is stored under the object's lock so cancel can stop
 * it. Errors while building the client or the request are passed to onFailure rather than thrown.
 */
package com.telravio.android.superapp.os.net;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class TrbHttp {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Shared by get, post, upload and cancel under the object's lock; each new request replaces
	 * it, so cancel stops only the most recent one.
	 */
	private Call call;
	
	/**
	 * Read each time a client is built, so a change applies from the next request on.
	 */
	public int connectTimeoutSeconds = 60;
	public int readTimeoutSeconds = 60;
	public int writeTimeoutSeconds = 60;
	
	public String url = null;
	/**
	 * A LinkedHashMap keeps insertion order, so headers go out in the order the hook adds them.
	 * The map lives as long as this object, so entries from earlier requests remain unless the
	 * hook overwrites them by key.
	 */
	private HashMap<String, String> headerParams = new LinkedHashMap<>();
	
	/**
	 * Like the header map, this persists across requests; get passes it to the hook and encodes it
	 * into the query, and post sends it as the body.
	 */
	private HashMap<String, String> formParams = new LinkedHashMap<>();
	
	/**
	 * Called once for each request, just before its headers are added, with the shared header map.
	 */
	protected void onBuildHeadersParams(HashMap<String, String> params) {
	}
	
	protected void onBuildFormParams(HashMap<String, String> params) {
	}
	
	protected OkHttpClient buildOkHttpClient() {
		return new OkHttpClient.Builder()
				.connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
				.writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
				.readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
				.build();
	}
	
	private void addHeaders(final Request.Builder requestBuilder) {
		onBuildHeadersParams(headerParams);
		Log.d(TAG, "addHeaders: " + headerParams.keySet());
		if (headerParams.isEmpty()) return;
		for (Map.Entry<String, String> entry : headerParams.entrySet())
			requestBuilder.addHeader(entry.getKey(), entry.getValue());
	}
	
	public void cancel() {
		synchronized (this) {
			if (call != null && !call.isCanceled()) {
				call.cancel();
				call = null;
			}
		}
	}
	
	/**
	 * For example, {a=1, b=2} gives "?a=1&b=2" and an empty map gives "". Keys and values are URL
	 * encoded, so {a="x y&z"} gives "?a=x+y%26z".
	 */
	private String buildParamsStringForGet(HashMap<String, String> params) {
		// The hook gets the map passed in, which get always gives as formParams.
		onBuildFormParams(params);
		Log.d(TAG, "buildParamsStringForGet: " + params.keySet());
		if (params.isEmpty()) return "";
		
		final StringBuilder stringBuilder = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			stringBuilder.append("&").append(encode(entry.getKey())).append("=").append(encode(entry.getValue()));
		}
		// Every pair starts with '&', so substring(1) drops the first: "&a=1&b=2" becomes
		// "a=1&b=2".
		return "?" + stringBuilder.toString().substring(1);
	}
	
	private static String encode(String text) {
		try {
			// A null key or value is sent as empty text, so {a=null} gives "?a=".
			return URLEncoder.encode(text == null ? "" : text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a required charset on the Java platform, so this branch is not expected to
			// run.
			throw new IllegalStateException(e);
		}
	}
	
	public void get(final Callback callback) {
		// The query string goes on this request's address only; the url field stays as set, so a
		// second get sends the same query once.
		final String url = this.url + buildParamsStringForGet(formParams);
		Log.i(TAG, "get: url = " + url);
		OkHttpClient client;
		try {
			client = buildOkHttpClient();
		} catch (Exception e) {
			// call here still holds the previous request's Call, or null if there was none, not a
			// call for this request.
			if (callback != null) callback.onFailure(call, new IOException("build OkHttpClient failure"));
			return;
		}
		
		Request request;
		try {
			final Request.Builder requestBuilder = new Request.Builder();
			addHeaders(requestBuilder);
			request = requestBuilder.url(url).build();
		} catch (Exception e) {
			if (callback != null) callback.onFailure(call, new IOException("build Request failure"));
			return;
		}
		
		// Storing and enqueuing under one lock means cancel sees either the previous call or this
		// one after it is enqueued.
		synchronized (this) {
			call = client.newCall(request);
			call.enqueue(callback);
		}
	}
	
	private void buildPostRequestParamsWithFormForPost(final Request.Builder requestBuilder) {
		onBuildFormParams(formParams);
		Log.i(TAG, "buildPostRequestParamsWithFormForPost: formParams=" + formParams.keySet());
		// With no form fields the request is still a POST, with an empty body.
		if (formParams.isEmpty()) {
			requestBuilder.post(RequestBody.create(new byte[0], null));
			return;
		}
		
		final Set<Map.Entry<String, String>> entrySet = formParams.entrySet();
		final MultipartBody.Builder builder = new MultipartBody.Builder()
				.setType(MultipartBody.FORM);
		for (Map.Entry<String, String> entry : entrySet)
			builder.addFormDataPart(entry.getKey(), entry.getValue());
		
		final RequestBody requestBody = builder.build();
		requestBuilder.method("POST", requestBody);
	}
	
	public void post(Callback callback) {
		Log.i(TAG, "post: url = " + url);
		OkHttpClient client;
		try {
			client = buildOkHttpClient();
		} catch (Exception e) {
			if (callback != null) callback.onFailure(call, new IOException("build OkHttpClient failure"));
			return;
		}
		
		Request request;
		try {
			final Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(url);
			
			buildPostRequestParamsWithFormForPost(requestBuilder);
			
			// Headers are built after the body, so onBuildFormParams always runs before
			// onBuildHeadersParams in post.
			addHeaders(requestBuilder);
			request = requestBuilder.build();
		} catch (Exception e) {
			if (callback != null) callback.onFailure(call, new IOException("build Request failure"));
			return;
		}
		
		synchronized (this) {
			call = client.newCall(request);
			call.enqueue(callback);
		}
	}
	
	public void upload(String filePath, final Callback callback) throws Exception {
		Log.d(TAG, "upload() called with: filePath = [" + filePath + "]");
		OkHttpClient client;
		try {
			client = buildOkHttpClient();
			client.connectionPool().evictAll();
		} catch (Exception e) {
			if (callback != null) callback.onFailure(call, new IOException("build OkHttpClient failure"));
			return;
		}
		
		final File file = new File(filePath);
		final MediaType mediaType = MediaType.parse("application/octet-stream");
		
		// The file is sent as the part "file" under its own name, as application/octet-stream.
		// This body is built outside the try blocks, so an exception here goes to upload's caller
		// rather than onFailure.
		final MultipartBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart(
						"file",
						file.getName(), RequestBody.create(file, mediaType)
				)
				.build();
		
		Request request;
		try {
			final Request.Builder requestBuilder = new Request.Builder();
			addHeaders(requestBuilder);
			request = requestBuilder
					.url(url)
					.method("POST", requestBody)
					.build();
		
		} catch (Exception e) {
			if (callback != null) callback.onFailure(call, new IOException("build Request failure"));
			return;
		}
		
		synchronized (this) {
			call = client.newCall(request);
			call.enqueue(callback);
		}
	}
	
}
