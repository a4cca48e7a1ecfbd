/*
 * Provides an Apache HttpClient whose HTTPS connections trust the certificates in a BKS keystore
 * bundled as a raw app resource, which is opened with a password from the string resources. Each
 * constructor stores the Android context. The overridden connection-manager factory then registers
 * plain HTTP on port 80 and HTTPS on port 443 with the keystore-backed socket factory. That
 * factory reads the context, so the context must be set before the factory runs.
 */
package at.bravalia.anyline.anylinerecorder.videoupload;

import android.content.Context;
import android.util.Log;

import at.bravalia.anyline.anylinerecorder.R;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * This class provides an HTTP client using SSL that has the server's certificate pre-loaded from a raw keystore
 */
public class HttpsClient extends DefaultHttpClient {

    private static String TAG = "HttpsClient";

    private Context context;

    public HttpsClient(Context context) {
        super();
        this.context = context;
    }

    public HttpsClient(HttpParams httpParams, Context context) {
        super(httpParams);
        this.context = context;
    }

    public HttpsClient(ClientConnectionManager conman, HttpParams httpParams, Context context) {
        super(conman, httpParams);
        this.context = context;
    }

    /**
     * Gives both schemes to a manager that handles a single connection at a time and is built from
     * this client's params.
     */
    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", newSslSocketFactory(), 443));
        return new SingleClientConnManager(getParams(), registry);

    }

    private SSLSocketFactory newSslSocketFactory()  {
        try {
            // BKS is the Bouncy Castle keystore format that Android supports, so the raw resource
            // must be stored in that format.
            KeyStore trustStore  = KeyStore.getInstance("BKS");

            // reading certificates
            InputStream trustStoreStream = context.getResources().openRawResource(R.raw.keystore);

            // The finally block closes the resource stream whether loading succeeds or throws, for
            // example on a wrong password.
            try {
                trustStore.load(trustStoreStream, context.getString(R.string.store_pass).toCharArray());
            } finally {
                trustStoreStream.close();
            }

            SSLSocketFactory factory = new SSLSocketFactory(trustStore);
            // Strict verification also rejects a host name that does not match the server
            // certificate.
            factory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            return factory;

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            // Any failure is rethrown as an unchecked error, because the overridden method cannot
            // declare checked exceptions.
            throw new AssertionError(e);
        }
    }

}
