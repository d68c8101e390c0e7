// Stand-in for Android's own android.net.http.AndroidHttpClient, which left the SDK after API 22:
// the same three calls, doing the request for real through Apache HttpClient 4.5.
package android.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient {

	private final CloseableHttpClient client;

	private AndroidHttpClient(CloseableHttpClient client) {
		this.client = client;
	}

	/**
	 * A new client whose requests carry the given User-Agent.
	 */
	public static AndroidHttpClient newInstance(String userAgent) {
		PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.register("https", new TlsSocketFactory())
						.build());
		return new AndroidHttpClient(HttpClients.custom()
				.setConnectionManager(connections)
				.setUserAgent(userAgent)
				// Android's client sends the path as given: an empty segment ("//") stays.
				.setDefaultRequestConfig(org.apache.http.client.config.RequestConfig.custom()
						.setNormalizeUri(false).build())
				.build());
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	/**
	 * Releases the client's connections; the client is not usable afterwards.
	 */
	public void close() {
		try {
			client.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * https through the platform's default TLS. HttpClient's own SSLConnectionSocketFactory is not
	 * used: it needs org.apache.http.conn.ssl classes that the older copies on Android's class
	 * path hide.
	 */
	private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {

		private final HostnameVerifier verifier = new DefaultHostnameVerifier();

		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
				InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
				throws IOException {
			Socket s = socket != null ? socket : createSocket(context);
			if (localAddress != null)
				s.bind(localAddress);
			s.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(s, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			SSLSocket ssl = (SSLSocket) ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault())
					.createSocket(socket, target, port, true);
			ssl.startHandshake();
			if (!verifier.verify(target, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException("Certificate does not match host " + target);
			}
			return ssl;
		}
	}
}
