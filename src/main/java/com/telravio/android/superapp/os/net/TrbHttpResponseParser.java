package com.telravio.android.superapp.os.net;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class TrbHttpResponseParser {
	/**
	 * Reads the whole body as UTF-8 text, 1024 bytes per read. Returns null when the response has
	 * no body.
	 */
	public static String parseWithUTF8(final Response response) throws IOException {
		final ResponseBody body = response.body();
		if (body == null) return null;
		
		final byte[] buf = new byte[1024];
		final BufferedInputStream bis = new BufferedInputStream(body.byteStream());
		
		int len;
		final StringBuilder sb = new StringBuilder();
		
		while ((len = bis.read(buf)) > 0)
			sb.append(new String(buf, 0, len, StandardCharsets.UTF_8));
		
		return sb.toString();
	}
}
