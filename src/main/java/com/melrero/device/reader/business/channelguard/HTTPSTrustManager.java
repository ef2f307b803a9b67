/*
 * X509TrustManager whose checks accept every certificate chain, plus allowAllSSL, which installs
 * it process-wide. After that call, every HttpsURLConnection that has no settings of its own
 * accepts any certificate and any host name. The shared Apache SSLSocketFactory also gets the
 * allow-all host name verifier.
 */
package com.melrero.device.reader.business.channelguard;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 信任所有证书与主机名：设为 HttpsURLConnection 的默认值；GxwlWebClient 用的 org.apache.http（Android 版）
 * 默认 https 工厂在首次取用时采用该默认值，其主机名校验另设为全部放行
 */
public class HTTPSTrustManager implements X509TrustManager {

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	public static void allowAllSSL() {
		HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// A null key manager argument means no client certificate is offered; the only trust
			// manager is an instance of this class.
			context.init(null, new TrustManager[]{new HTTPSTrustManager()}, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			SSLSocketFactory.getSocketFactory().setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
