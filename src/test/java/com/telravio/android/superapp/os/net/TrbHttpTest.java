/*
 * Tests how TrbHttp builds requests, without a network. A subclass supplies the form fields and an
 * OkHttp client whose interceptor records each request and answers it with 200 "{}". The test
 * polls the recorded list with await, then checks the encoded URL and the method.
 */
package com.telravio.android.superapp.os.net;

import static com.sytalor.www.TestBackend.await;
import static org.junit.Assert.assertEquals;

import androidx.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class TrbHttpTest {
    /**
     * Filled by the interceptor and read while the test polls with await. The copy-on-write list
     * lets reads and appends run from different threads.
     */
    private final List<Request> sent = new CopyOnWriteArrayList<>();

    /** A TrbHttp with these form fields whose requests are answered here, without a server. */
    private TrbHttp http(Map<String, String> form) {
        // Overrides the two hooks: one adds the given fields as form parameters, the other swaps
        // in a client that never leaves the process.
        TrbHttp http = new TrbHttp() {
            @Override
            protected void onBuildFormParams(HashMap<String, String> params) {
                params.putAll(form);
            }

            @Override
            protected OkHttpClient buildOkHttpClient() {
                // As an application interceptor it returns a response without calling
                // chain.proceed, so no connection is ever made.
                return new OkHttpClient.Builder().addInterceptor(chain -> {
                    sent.add(chain.request());
                    return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                            .code(200).message("OK").body(ResponseBody.create("{}", null)).build();
                }).build();
            }
        };
        // Only the path of this URL is asserted. The host is never contacted.
        http.url = "https://www.app-service.example:8091/v1/user/getUser";
        return http;
    }

    /**
     * The results are not checked through the callback. Each test reads the recorded requests
     * instead.
     */
    private static final Callback IGNORE = new Callback() {
        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) {
        }
    };

    @Test
    public void getSendsItsEncodedQueryOnceEachTimeAndAPostWithoutFieldsStaysAPost() {
        Map<String, String> form = new HashMap<>();
        // The value holds a space, "&", "=" and "#". All of these must be percent-encoded, or the
        // query would split into more parameters or be cut at a fragment.
        form.put("userName", "Li Lei & Co=1#2");
        TrbHttp get = http(form);
        get.get(IGNORE);
        await(() -> sent.size() == 1);
        // A second get on the same object must again send exactly one userName parameter, not one
        // added on top of the first.
        get.get(IGNORE);
        await(() -> sent.size() == 2);
        for (Request request : sent) {
            assertEquals("/v1/user/getUser", request.url().encodedPath());
            // querySize 1 shows that the "&" and "=" inside the value did not split it.
            assertEquals(1, request.url().querySize());
            assertEquals("Li Lei & Co=1#2", request.url().queryParameter("userName"));
        }

        // With no form fields, a post must still go out as POST.
        http(new HashMap<>()).post(IGNORE);
        await(() -> sent.size() == 3);
        assertEquals("POST", sent.get(2).method());
    }
}
