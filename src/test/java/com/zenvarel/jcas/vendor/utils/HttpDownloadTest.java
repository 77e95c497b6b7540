/*
 * Runs HttpDownload against the CasRig loopback server and against a bare JDK HttpServer, waiting
 * on a latch for its callback and keeping the code and body it reports. The tests check the single
 * retry after an error reply and the result of a failed connection. They also check a reply
 * without a body and which requests carry the method and the additional user data.
 */
package com.zenvarel.jcas.vendor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenvarel.jcas.CasRig;
import com.zenvarel.jcas.stubs.LoopbackHttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class HttpDownloadTest extends CasRig {
    private int mCode;
    private byte[] mData;

    private void run(UrlRequest request) throws InterruptedException {
        // The test fails if the callback has not come within 20 seconds.
        CountDownLatch done = new CountDownLatch(1);
        new HttpDownload(request, (code, data) -> {
            mCode = code;
            mData = data;
            done.countDown();
        }).executeRequest();
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void retriesOnceOnErrorThenReportsTheCode() throws Exception {
        run(new UrlRequest(server.url("/license"), "b".getBytes()));
        assertEquals(403, mCode);
        assertEquals("licence refused", new String(mData));
        // The refused request is sent once more, and then the 403 and its body are reported.
        assertEquals(2, server.requests.size());

        server.requests.clear();
        // With the trailing arguments 0, 0, no retry is made.
        run(new UrlRequest(server.url("/license"), "b".getBytes(), 0, 0));
        assertEquals(1, server.requests.size());

        LoopbackHttpServer gone = new LoopbackHttpServer();
        gone.stop();
        run(new UrlRequest(gone.url("/license")));
        // A connection to a stopped server is reported as 400 with null data.
        assertEquals(400, mCode);
        assertNull(mData);
    }

    @Test
    public void errorWithoutABodyReportsItsCode() throws Exception {
        HttpServer noContent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A response length of -1 sends the headers with no body.
        noContent.createContext("/", ex -> ex.sendResponseHeaders(204, -1));
        noContent.start();
        try {
            run(new UrlRequest("http://127.0.0.1:" + noContent.getAddress().getPort() + "/"));
        } finally {
            noContent.stop(0);
        }
        assertEquals(204, mCode);
        // A missing body comes back as a zero-length array, not as null.
        assertEquals(0, mData.length);
    }

    @Test
    public void methodsAndUserDataOnlyWithABody() throws Exception {
        String userData = "{\"additional_userdata\":[{\"key\":\"X-User\",\"value\":\"u1\"}]}";
        UrlRequest get = new UrlRequest(server.url("/provision/c?signedRequest=abc"), null, 1, 0, "GET");
        get.setAdditionalUserdata(userData);
        run(get);
        assertEquals(200, mCode);
        assertEquals("device-certificate-for:abc", new String(mData));
        LoopbackHttpServer.Request r = server.requests.get(0);
        assertEquals("GET", r.method);
        // A GET with no body sends no user-data header.
        assertNull(r.headers.getFirst("X-User"));

        run(new UrlRequest(server.url("/provision/c?signedRequest=d")));
        // Without a method argument, the request is a POST.
        assertEquals("POST", server.requests.get(1).method);
    }
}
