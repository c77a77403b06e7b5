/*
 * Checks that TrbHttpResponseParser.parseWithUTF8 returns a long, mostly Chinese UTF-8 JSON body
 * unchanged.
 */
package com.telravio.android.superapp.os.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TrbHttpResponseParserTest {

    @Test
    public void longChineseBodyIsDecodedWhole() throws Exception {
        StringBuilder text = new StringBuilder("{\"msg\":\"");
        // The body is 17,900 UTF-8 bytes: 15,000 for the Chinese characters, 2,890 for the numbers
        // 0 to 999, and 10 for the JSON around them. Any loss or split character would break the
        // equality.
        for (int i = 0; i < 1000; i++) text.append("摊位批发商").append(i);
        String body = text.append("\"}").toString();
        Response response = new Response.Builder()
                .request(new Request.Builder().url("https://www.app-service.example:8091/v1/user/getUser").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(body, MediaType.parse("application/json; charset=utf-8")))
                .build();

        assertEquals(body, TrbHttpResponseParser.parseWithUTF8(response));
    }
}
