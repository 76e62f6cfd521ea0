package com.tc.net.httpclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TCImageView's loader: answers come back on the main thread, a request cancelled by URL never does. */
@RunWith(RobolectricTestRunner.class)
public class TCHttpClientTest {

    @Test
    public void deliversAnswersButNotCancelledOnes() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] answer = ("picture " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            final List<String> delivered = new ArrayList<>();
            TCHttpClient client = new TCHttpClient("metro", 1);
            for (String path : new String[] { "/a.png", "/b.png" }) {
                client.get(base + path, new TCHttpResponseHandler<InputStream>() {
                    @Override
                    public void onSuccess(InputStream content) {
                        try {
                            delivered.add(new String(content.readAllBytes(), StandardCharsets.UTF_8));
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
            }
            client.cancalRequestByUrl(base + "/a.png");

            long end = System.currentTimeMillis() + 5000;
            while (delivered.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("picture /b.png"), delivered);
        } finally {
            server.stop(0);
        }
    }
}
