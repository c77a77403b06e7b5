package com.telravio.android.superapp.os.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class TrbHttpResponseParser {
	/**
	 * Reads the whole body, 1024 bytes per read, and decodes it as UTF-8 text once, so a character
	 * split across two reads stays whole. Returns null when the response has no body.
	 */
	public static String parseWithUTF8(final Response response) throws IOException {
		final ResponseBody body = response.body();
		if (body == null) return null;
		
		final byte[] buf = new byte[1024];
		final BufferedInputStream bis = new BufferedInputStream(body.byteStream());
		
		int len;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		
		while ((len = bis.read(buf)) > 0)
			bytes.write(buf, 0, len);
		
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
