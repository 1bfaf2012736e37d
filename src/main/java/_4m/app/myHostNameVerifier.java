package _4m.app;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class myHostNameVerifier implements HostnameVerifier {
    // The platform verifier, taken before this class can be installed as the default
    private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Every check is passed to that earlier default verifier unchanged.
        return DEFAULT_VERIFIER.verify(hostname, session);
    }
}
