/*
 * Combines the platform's default X509 trust managers with those built from an app-supplied key
 * store. A server chain is tried against each manager in turn, platform first, and the first one
 * that accepts it ends the check. Accepted issuers from all managers are merged. Client checks go
 * only to the first manager in the list.
 */
package com.sydaro.connect;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Trusts what the platform trusts and, beside it, the certificates of the app's own trust store. */
public class MobTrustManager implements X509TrustManager {
    private final List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

    public MobTrustManager(KeyStore localKeyStore) throws NoSuchAlgorithmException, KeyStoreException {
        // Initializing a TrustManagerFactory with a null key store loads the platform's default
        // trust anchors; adding these first puts them ahead of the local store.
        addTrustManagers((KeyStore) null);
        addTrustManagers(localKeyStore);
    }

    /**
     * Keeps only the X509 managers the factory yields, in the factory's order.
     */
    private void addTrustManagers(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                trustManagers.add((X509TrustManager) trustManager);
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManagers.get(0).checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Remembers the latest rejection so the caller sees a real reason; the fallback exception
        // is thrown only when the list is empty.
        CertificateException last = null;
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        throw last != null ? last : new CertificateException("no trust manager");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Issuers that appear in more than one manager are kept once per manager, not
        // deduplicated.
        List<X509Certificate> issuers = new ArrayList<X509Certificate>();
        for (X509TrustManager trustManager : trustManagers) {
            for (X509Certificate certificate : trustManager.getAcceptedIssuers()) {
                issuers.add(certificate);
            }
        }
        return issuers.toArray(new X509Certificate[issuers.size()]);
    }
}
