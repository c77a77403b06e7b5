/*
 * Runs TrbHttp's requests over a TLS socket factory made in onBuildSSLSocketFactory; both that
 * factory and the client take PlatformTrustManager instances, which pass every certificate check
 * to the platform's default X509 trust manager. Subclasses can override onBuildSSLSocketFactory to
 * supply another factory.
 */
package com.telravio.android.superapp.os.net;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class TrbHttps extends TrbHttp {
	/**
	 * OkHttp takes the trust manager together with the factory. Both come from PlatformTrustManager
	 * instances, so server chains get the checks the platform default trust manager applies. An
	 * exception thrown here reaches TrbHttp's client-build catch and is reported through
	 * onFailure.
	 */
	@Override
	protected OkHttpClient buildOkHttpClient() {
		return new OkHttpClient.Builder()
				.connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
				.writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
				.readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
				.sslSocketFactory(onBuildSSLSocketFactory(), new PlatformTrustManager())
				.build();
	}
	
	/**
	 * If building the TLS context fails, the stack trace is printed and null is returned, not an
	 * exception.
	 */
	protected SSLSocketFactory onBuildSSLSocketFactory() {
		SSLSocketFactory ssfFactory = null;
		try {
			final SSLContext sCtx = SSLContext.getInstance("TLS");
			// Passing null key managers means this side offers no client certificate.
			sCtx.init(null, new TrustManager[]{new PlatformTrustManager()}, new SecureRandom());
			ssfFactory = sCtx.getSocketFactory();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return ssfFactory;
	}
	
	/**
	 * Checks certificate chains against the platform's default trust store.
	 */
	public static class PlatformTrustManager implements X509TrustManager {
		/**
		 * Looked up once per instance, when it is constructed; a lookup failure makes the
		 * constructor throw IllegalStateException.
		 */
		private final X509TrustManager delegate = defaultTrustManager();
		
		private static X509TrustManager defaultTrustManager() {
			try {
				final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the platform's default trust store.
				factory.init((KeyStore) null);
				for (TrustManager trustManager : factory.getTrustManagers()) {
					// The first X509 trust manager the factory returns is used.
					if (trustManager instanceof X509TrustManager) return (X509TrustManager) trustManager;
				}
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
			throw new IllegalStateException("No default X509TrustManager");
		}
		
		@Override
		public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			delegate.checkClientTrusted(chain, authType);
		}
		
		@Override
		public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			// A chain that fails validation throws CertificateException here, which ends the TLS
			// handshake.
			delegate.checkServerTrusted(chain, authType);
		}
		
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return delegate.getAcceptedIssuers();
		}
	}
}
