package com.sydaro.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;
import com.sydaro.app.MobbApp;
import com.sydaro.cache.ImageMemoryCache;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.dto.Photo;
import com.talrovik.dto.User;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RequestTest extends AppTest {
    private HttpServer backend;
    /**
     * Requests in arrival order. The add is synchronized because the handler runs on the server's
     * thread, not the test's.
     */
    private final List<String> seen = new ArrayList<String>();
    /**
     * Body for every non-PNG path. A test may overwrite it before its requests to make the server
     * answer differently.
     */
    private String answer = "{\"result\":\"ok\",\"n\":5}";
    private byte[] png;

    @Before
    public void startServer() throws Exception {
        // A 4x4 PNG is built for each test. The image test checks that the decoded bitmap is 4
        // pixels wide.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        // Port 0 lets the system pick a free port, which is read back when host is set below.
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            synchronized (seen) {
                seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            }
            byte[] bytes = exchange.getRequestURI().getPath().endsWith(".png") ? png : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        backend.start();
        // Host ends in "/api/", so image tests replace "api/" with "img/x.png" to hit the same
        // server outside the API path.
        UrlConstants.host = "http://127.0.0.1:" + backend.getAddress().getPort() + "/api/";
    }

    @After
    public void stopServer() {
        backend.stop(0);
    }

    /**
     * Keeps whichever callback fired. done() turns true once either one is set.
     */
    private static class Result implements RequestCallback {
        Response response;
        MobbError error;

        public void onSuccess(Response r) {
            response = r;
        }

        public void onError(MobbError e) {
            error = e;
        }

        boolean done() {
            return response != null || error != null;
        }
    }

    private Result await(Result result) {
        Idle.until(result::done);
        return result;
    }

    @Test
    public void getPostAndDeleteReachTheServerWithTokenAndParameters() throws Exception {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("query", "Oslo");
        // Double-brace initialisation: an anonymous Result issues the request with itself as the
        // callback, so await waits on that same object.
        Result get = await(new Result() {{ Request.getResource("v3/cities/", params, this); }});
        assertEquals(5, get.response.getJsonResult().getInt("n"));
        // The tag holds the full request URL, which starts with the host and path and then the
        // session_id query parameter.
        assertTrue(get.response.getTag().startsWith(UrlConstants.host + "v3/cities/?session_id="));

        HashMap<String, Object> message = new HashMap<String, Object>();
        message.put("message", "hi there");
        await(new Result() {{ Request.postResource("v3/pm/7/", message, this); }});
        HashMap<String, Object> report = new HashMap<String, Object>();
        report.put("is_report", true);
        await(new Result() {{ Request.deleteResource("v3/users/7/", report, this); }});

        // Awaiting each call before the next keeps the indices in call order. GET and DELETE carry
        // their parameters in the query, while POST keeps only the session in the query and sends
        // a form-encoded body, with the space written as "+".
        assertTrue(seen.get(0), seen.get(0).matches("GET /api/v3/cities/\\?session_id=.*&token=.*&query=Oslo .*"));
        assertTrue(seen.get(1), seen.get(1).matches("POST /api/v3/pm/7/\\?session_id=.* message=hi\\+there"));
        assertTrue(seen.get(2), seen.get(2).matches("DELETE /api/v3/users/7/\\?session_id=.*&is_report=true .*"));
    }

    @Test
    public void aDeleteWithoutTheTokenStringStartsItsParametersWithAQuestionMark() {
        HashMap<String, Object> report = new HashMap<String, Object>();
        report.put("is_report", true);
        // Without the token the query opens directly with is_report. The flag is restored before
        // the assertion so later tests see the default.
        MobbApp.setUseToken(false);
        await(new Result() {{ Request.deleteResource("v3/users/7/", report, this); }});
        MobbApp.setUseToken(true);
        assertTrue(seen.get(0), seen.get(0).startsWith("DELETE /api/v3/users/7/?is_report=true "));
    }

    @Test
    public void anErrorCodeInTheBodyReachesOnError() {
        // A body with "result":"error" goes to onError with its code. A body that is not JSON
        // gives code 0 (the second half).
        answer = "{\"result\":\"error\",\"code\":404}";
        Result result = await(new Result() {{ Request.getResource("v3/top100/", null, this); }});
        assertNull(result.response);
        assertEquals(404, result.error.getErrorCode());

        answer = "not json";
        result = await(new Result() {{ Request.getResource("v3/top100/", null, this); }});
        assertEquals(0, result.error.getErrorCode());
    }

    @Test
    public void responseMapsJsonOntoEntitiesByFieldName() throws Exception {
        // Snake-case keys map onto fields. The string "24" becomes the int 24, and a null
        // city_name becomes "".
        JSONObject json = new JSONObject("{\"user_id\":12,\"full_name\":\"Ann Lee\",\"is_mutual\":true,"
                + "\"age\":\"24\",\"city_name\":null}");
        User user = Response.deserializeObject(User.class, json);
        assertEquals(12L, user.getUserId());
        assertEquals("Ann Lee", user.getFullName());
        assertTrue(user.isMutual());
        assertEquals(24, user.getAge());
        assertEquals("", user.getCityName());

        JSONArray photos = new JSONArray("[{\"photo_id\":3,\"likes_count\":9},{\"photo_id\":4,\"likes_count\":0}]");
        // The list is read from the "photos" array, and a missing key yields an empty list.
        List<Photo> list = new Response(new JSONObject().put("photos", photos)).parseJSON(Photo.class);
        assertEquals(2, list.size());
        assertEquals(9, list.get(0).getLikesCount());
        assertTrue(new Response(new JSONObject()).parseJSON(Photo.class).isEmpty());
    }

    @Test
    public void anImageIsFetchedOnceThenServedFromTheMemoryCache() {
        String url = UrlConstants.host.replace("api/", "img/a.png");
        List<Response> responses = new ArrayList<Response>();
        RequestCallback callback = new RequestCallback() {
            public void onSuccess(Response response) {
                responses.add(response);
            }

            public void onError(MobbError error) {
                throw new AssertionError(error.getMessage());
            }
        };
        // The first fetch answers twice: a thumb at once, then the decoded bitmap.
        Request.getBinaryResource(url, callback);
        Idle.until(() -> responses.size() == 2);
        assertTrue(responses.get(0).isResultAThumb());
        assertFalse(responses.get(1).isResultAThumb());
        assertEquals(4, responses.get(1).getBitmap().getWidth());
        assertTrue(ImageMemoryCache.getInstance().getBitmapFromMemCache(url) != null);

        // The cached bitmap is answered synchronously, so the count is checked without waiting,
        // and the server saw only the one request.
        Request.getBinaryResource(url, callback);
        assertEquals(3, responses.size());
        assertFalse(responses.get(2).isResultAThumb());
        assertEquals(1, seen.size());
    }

    @Test
    public void clearingAQueueCancelsItsRunningTask() throws Exception {
        Result json = new Result();
        Request.getResource("v3/top100/", null, json);
        JsonTaskPool.getInstance().clearQueue();
        Result image = new Result();
        Request.getBinaryResource(UrlConstants.host.replace("api/", "img/b.png"), image);
        // Clearing the thumb leaves done() reporting only a result delivered after the cancel.
        image.response = null; // the loading thumb, given at once
        FileCachePool.clearQueue();
        // Draining both executors and settling makes the final asserts mean that nothing arrived,
        // rather than nothing arrived yet.
        drain(JsonTaskPool.class);
        drain(FileCachePool.class);
        Idle.settle();
        assertFalse(json.done());
        assertFalse(image.done());
    }

    /** Waits until the pool's executor has run all that it was given. */
    private static void drain(Class<?> pool) throws Exception {
        // Reads the static THREAD_POOL_EXECUTOR by reflection. setAccessible allows this even when
        // the field is not public.
        Field field = pool.getDeclaredField("THREAD_POOL_EXECUTOR");
        field.setAccessible(true);
        ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
        // Equal counts mean no task is queued or running.
        Idle.until(() -> executor.getCompletedTaskCount() == executor.getTaskCount());
    }
}
