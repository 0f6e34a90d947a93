/*
 * Turns an X509 chain into one int status by checking each certificate's validity period and
 * encoding, and maps that status to a trusted or untrusted answer; CertChainCache uses the pair to
 * drop stale cached chains.
 */
package app.cert;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public abstract class CertValidity
{
	public static int getCertStatus(final X509Certificate[] chain)
	{
		// Starts at OK, so an empty chain reports OK; each failing certificate overwrites the
		// status, so the last failing certificate in the chain decides the result.
		int ret = CTX_CERT_OK;

		for (X509Certificate curCert : chain)
		{
			try
			{
				curCert.checkValidity();
				curCert.getEncoded();
			}
			catch (final CertificateExpiredException e)
			{
				ret = CTX_CERT_EXPIRED;
			}
			catch (final CertificateNotYetValidException e)
			{
				ret = CTX_CERT_NOT_YET_VALID;
			}
			catch (final CertificateEncodingException e)
			{
				ret = CTX_CERT_ENCODE_ERROR;
			}
		}
		return ret;
	}

	public static boolean isTrustedStatus(final int certStatus)
	{
		switch (certStatus)
		{
		case CTX_CERT_EXPIRED:
		case CTX_CERT_NOT_YET_VALID:
		case CTX_CERT_ENCODE_ERROR:
			return false;

		// Any status other than the three failure codes, OK included, counts as trusted.
		default:
			return true;
		}
	}

	private static final int CTX_CERT_OK = 3;
	private static final int CTX_CERT_EXPIRED = 1;
	private static final int CTX_CERT_ENCODE_ERROR = 5;

	private static final int CTX_CERT_NOT_YET_VALID = 0;
}
