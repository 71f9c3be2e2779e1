// Stand-in for android.net.http.AndroidHttpClient, which is gone from Android's SDK 35 classes:
// only newInstance(userAgent), execute(request) and close(), handed on to Apache httpclient 4.5.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public final class AndroidHttpClient {
    private final CloseableHttpClient m_client;

    private AndroidHttpClient(String userAgent) {
        m_client = HttpClientBuilder.create().setUserAgent(userAgent).build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return m_client.execute(request);
    }

    public void close() {
        try {
            m_client.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
