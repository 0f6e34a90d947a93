/*
 * Checks a hostname against the subject alternative names of an X.509 certificate. IP-address
 * hosts are compared exactly with the IP entries. Other hosts are lowercased and matched against
 * the DNS entries, allowing at most one leading wildcard label. The common name is never
 * consulted, so a certificate without matching alternative names always fails. It is a stateless
 * singleton that serves both as a HostnameVerifier and, through verifyCertificate, as a direct
 * certificate check.
 */
package app.pinning;

import app.solleno.HostUtils;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

final class StrictHostnameVerifier implements HostnameVerifier {
    /**
     * Has no state, so one shared instance serves every caller.
     */
    public static final StrictHostnameVerifier instance = new StrictHostnameVerifier();

    private StrictHostnameVerifier() {}

    /**
     * Collects the values of the alternative-name entries whose type tag equals the given type.
     * Both a null name collection and a parsing failure give an empty list, which callers treat as
     * no match.
     */
    private static List<String> getSubjectAltNames(X509Certificate certificate, int type) {
        ArrayList<String> subjectAltNames = new ArrayList<String>();
        try {
            Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
            if (altNames == null) {
                return Collections.emptyList();
            }
            for (List<?> list : altNames) {
                // Skips entries that are null, have fewer than two elements or have no type tag
                // before reading the value at index 1.
                if (list != null && list.size() >= 2 && list.get(0) != null
                        && ((Integer) list.get(0)).intValue() == type) {
                    String s = (String) list.get(1);
                    if (s != null) {
                        subjectAltNames.add(s);
                    }
                }
            }
            return subjectAltNames;
        } catch (CertificateParsingException unused) {
            return Collections.emptyList();
        }
    }

    private boolean matchesWildcard(String hostname, String pattern) {
        // Rejects empty names, names with a leading dot and names ending in two dots before any
        // comparison.
        if (hostname == null || hostname.length() == 0 || hostname.startsWith(".") || hostname.endsWith("..")) {
            return false;
        }
        // A trailing dot is appended to both sides, so "example.com" and "example.com." compare
        // equal.
        if (!hostname.endsWith(".")) {
            hostname = hostname + '.';
        }
        if (pattern == null || pattern.length() == 0 || pattern.startsWith(".") || pattern.endsWith("..")) {
            return false;
        }
        if (!pattern.endsWith(".")) {
            pattern = pattern + '.';
        }
        // Only the pattern is lowercased here; verifyDnsNames has already lowercased the hostname.
        String pattern2 = pattern.toLowerCase(Locale.US);
        if (!pattern2.contains("*")) {
            return hostname.equals(pattern2);
        }
        // only a single leading "*." wildcard is supported
        if (!pattern2.startsWith("*.") || pattern2.indexOf(42, 1) != -1) {
            return false;
        }
        // A hostname shorter than the pattern cannot match. For example, "example.com." (12
        // characters) fails against "*.example.com." (14 characters).
        if (hostname.length() < pattern2.length()) {
            return false;
        }
        // A bare wildcard with no domain after it never matches.
        if ("*.".equals(pattern2)) {
            return false;
        }
        // The suffix keeps its leading dot, so for "*.example.com." it is ".example.com.".
        String suffix = pattern2.substring(1);
        if (!hostname.endsWith(suffix)) {
            return false;
        }
        // the wildcard must not cover more than one label
        int prefixLength = hostname.length() - suffix.length();
        // For "a.example.com." (14 characters) and the suffix ".example.com." (13 characters),
        // prefixLength is 1. The search then covers only index 0 of the hostname.
        return prefixLength <= 0 || hostname.lastIndexOf(46, prefixLength - 1) == -1;
    }

    private boolean verifyDnsNames(String hostname, X509Certificate certificate) {
        hostname = hostname.toLowerCase(Locale.US);
        // Tries each DNS alternative name in turn and returns on the first match.
        List<String> altNames = getSubjectAltNames(certificate, 2);
        int size = altNames.size();
        for (int i = 0; i < size; i++) {
            if (matchesWildcard(hostname, altNames.get(i))) {
                return true;
            }
        }
        return false;
    }

    private boolean verifyIpAddresses(String ipAddress, X509Certificate certificate) {
        // Matching is exact apart from letter case. Differently written forms of the same address
        // will not match.
        List<String> list = getSubjectAltNames(certificate, 7);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (ipAddress.equalsIgnoreCase(list.get(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean verifyCertificate(String hostname, X509Certificate x509Certificate) {
        // HostUtils decides which branch applies, so IP hosts are never tried against DNS names
        // and DNS hosts are never tried against IP entries.
        if (HostUtils.isIpAddress(hostname)) {
            return verifyIpAddresses(hostname, x509Certificate);
        }
        return verifyDnsNames(hostname, x509Certificate);
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        try {
            // Only the first peer certificate is checked. An SSLException, for example when the
            // peer is unverified, yields false.
            return verifyCertificate(hostname, (X509Certificate) session.getPeerCertificates()[0]);
        } catch (SSLException unused) {
            return false;
        }
    }
}
