/*
 * Holds one process-wide pair of Volley request queues and sends requests over HTTPS that trusts
 * only a certificate bundled as a raw resource. getInstance creates the single object on first
 * use. addToRequestQueue lazily builds the pinned queue, whose HTTP stack gives each new
 * connection a cached socket factory built from that certificate, plus the platform hostname
 * check. The queues and the socket factory are each created once and then reused for the life of
 * the process.
 */
package com.calveno.apps.myfield_cosmote.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import app.map.marker.Logger;

import com.calveno.apps.myfield_cosmote.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SecureRequestQueue {

    /**
     * Set by getInstance on its first call; later calls return it regardless of the Context
     * passed.
     */
    private static SecureRequestQueue instance;
    private RequestQueue requestQueue;
    /**
     * Created on the first addToRequestQueue call and reused after that; its stack applies the
     * pinned trust setup.
     */
    private RequestQueue sslRequestQueue;
    /**
     * Cache for getSslSocketFactory; once set, the certificate resource is not read again.
     */
    private SSLSocketFactory sslSocketFactory;

    private static final String TAG = "a";

    /**
     * Private so getInstance is the only way to get an object; it creates the default queue at
     * once.
     */
    private SecureRequestQueue(Context context) {
        requestQueue = getRequestQueue(context);
    }

    private HostnameVerifier createHostnameVerifier() {

        // Delegates to the platform's default verifier, fetched on every check, so the host name
        // must still match the server certificate.
        return new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                HostnameVerifier hv =
                        HttpsURLConnection.getDefaultHostnameVerifier();
                return hv.verify(s, sslSession);
            }
        };
    }

    /**
     * synchronized so two threads calling it at first use cannot build two instances.
     */
    public static synchronized SecureRequestQueue getInstance(Context context) {
        if (instance == null)
            instance = new SecureRequestQueue(context);
        return instance;
    }

    private RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    private SSLSocketFactory getSslSocketFactory(Context context)
            throws IOException, KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        // The first successful call builds and stores the factory; an exception along the way
        // leaves the field null, so the next connection tries again.
        if (sslSocketFactory != null)
            return sslSocketFactory;

        // Load the certificate from resources
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // R.raw.myfield must hold an X.509 certificate, or generateCertificate throws; the stream
        // is closed in either case.
        InputStream caInput = new BufferedInputStream(
                context.getResources().openRawResource(R.raw.myfield));
        Certificate ca;
        try {
            ca = cf.generateCertificate(caInput);
            Logger.log(TAG, "cc- https, ca=" + ((X509Certificate) ca).getSubjectDN());
        } finally {
            caInput.close();
        }

        // Create a KeyStore that contains our certificate
        String keyStoreType = KeyStore.getDefaultType();
        Logger.log(TAG, "cc- https keyStoreType: " + keyStoreType);
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        keyStore.load(null, null); // null input stream creates an empty key store
        // The store holds only this certificate under the alias "ca", so the trust managers below
        // accept server chains that validate against it and not against the system CA list.
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers and random source make the installed providers supply their defaults.
        sslContext.init(null, tmf.getTrustManagers(), null);

        sslSocketFactory = sslContext.getSocketFactory();

        return sslSocketFactory;
    }

    /**
     * Each call creates a new HurlStack, but only the stack from the first call goes into the
     * queue; later calls return the stored queue and drop theirs, so the Context captured first is
     * the one used to load the certificate.
     */
    private RequestQueue getSslRequestQueue(final Context context) {
        // Use a custom HurlStack to provide an SSLSocketFactory used with HttpsURLConnection
        HurlStack stack = new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                // The cast needs an https URL; a plain http URL throws ClassCastException here.
                HttpsURLConnection connection = (HttpsURLConnection) super.createConnection(url);

                try {
                    connection.setSSLSocketFactory(getSslSocketFactory(context.getApplicationContext()));
                    connection.setHostnameVerifier(createHostnameVerifier());
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                return connection;
            }
        };

        // Make a new RequestQueue using the custom stack
        if (sslRequestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            sslRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), stack);
        }
        return sslRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, Context context) {
        // Every request goes to the pinned queue; the context is only needed if that queue does
        // not exist yet.
        getSslRequestQueue(context).add(request);
    }
}
