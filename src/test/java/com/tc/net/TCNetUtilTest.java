package com.tc.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tc.TCApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The framework's HTTP (Apache HttpClient 4 from Maven, beside the part of org.apache.http that
 * android-all carries) against a local server: form posts, GETs and one followed redirect.
 */
@RunWith(RobolectricTestRunner.class)
public class TCNetUtilTest {

    private HttpServer server;
    private final List<String> requests = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            }
            if (exchange.getRequestURI().getPath().equals("/old")) {
                exchange.getResponseHeaders().add("Location", url("/new"));
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            byte[] answer = ("answer of " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void postsAFormAndReadsTheAnswer() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("metros", "{\"0\":\"1\"}");
        params.put("name", "地铁");
        assertEquals("answer of /restsvcs/metrolist", TCNetUtil.httpPost2String(url("/restsvcs/metrolist"), params, false));
        assertEquals("POST /restsvcs/metrolist metros=%7B%220%22%3A%221%22%7D&name=%E5%9C%B0%E9%93%81", requests.get(0));
    }

    @Test
    public void getFollowsOneRedirect() throws Exception {
        InputStream in = TCNetUtil.httpGet2InputStream(url("/old"), null, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        assertEquals("answer of /new", out.toString("UTF-8"));
        assertEquals(2, requests.size());
    }

    /** The old code's hosts (e.g. https://metro.example/) are served by the server of R.string.api_base_url. */
    @Test
    public void aRequestForAnotherMachineGoesToTheAppsServer() {
        String setting = TCApplication.serverUrl;
        TCApplication.serverUrl = url("/");
        try {
            assertEquals("answer of /restsvcs/metrolist/timestamp/1", TCNetUtil.httpPost2String("https://metro.example/restsvcs/metrolist/timestamp/1", new LinkedHashMap<>(), false));
            assertEquals("POST /restsvcs/metrolist/timestamp/1 ", requests.get(0));
        } finally {
            TCApplication.serverUrl = setting;
        }
    }

    @Test
    public void theHttpsClientIsBuiltWithItsOwnSchemesAndServesHttp() {
        HttpClient client = TCNetUtil.getHttpClient(true);
        assertTrue(client.getConnectionManager() instanceof ThreadSafeClientConnManager);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("a", "1");
        assertEquals("answer of /x", TCNetUtil.httpGet2String(url("/x"), params, false));
        assertEquals("GET /x?a=1 ", requests.get(0));
    }
}
