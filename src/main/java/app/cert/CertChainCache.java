/*
 * Keeps a list of X509 certificate chains, guarded by one lock object, that callers add to and
 * look up by element-wise equality. A lookup also drops a matching chain whose certificates no
 * longer pass CertValidity, and then reports that chain as absent. toPkcs12 writes every
 * certificate of every stored chain into a new password-protected PKCS12 keystore and returns its
 * bytes. The list is supplied by the caller and held by reference, so setChains replaces the whole
 * store.
 */
package app.cert;

import com.pelvaro.worx.sdk.CtxLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class CertChainCache
{
	/**
	 * Guards every change to chains; removeChainAt takes it again while containsChain already
	 * holds it, which Java monitors allow.
	 */
	private final Object lock = new Object();

	/**
	 * Untyped list whose elements are cast to X509Certificate[] on each read.
	 */
	private ArrayList chains;

	public CertChainCache(final ArrayList chains)
	{
		setChains(chains);
	}

	public void addChain(final X509Certificate[] chain)
	{
		// A null chain is ignored rather than stored.
		if (chain != null)
		{
			synchronized (this.lock)
			{
				this.chains.add(chain);
			}
		}
	}

	// A cached chain that is no longer valid is dropped and reported as not contained.
	public boolean containsChain(final X509Certificate[] chain)
	{
		boolean ret = false;

		synchronized (this.lock)
		{
			int index = -1;
			int numChains = this.chains.size();

			for (int i = 0; i < numChains; i++)
			{
				final X509Certificate[] curChain = (X509Certificate[]) this.chains.get(i);

				// deepEquals compares element by element, so a chain rebuilt from the same
				// certificates still matches a stored one.
				if (Arrays.deepEquals(curChain, chain))
				{
					ret = true;
					index = i;
					break;
				}
			}

			if (ret)
			{
				// Found but no longer valid: the entry is removed, so ret flips back to false and
				// the caller treats the chain as unseen.
				if (removeChainAt(index))
				{
					ret = false;
				}
			}
		}

		return ret;
	}

	/**
	 * Returns the live list itself, not a copy, and without taking the lock.
	 */
	public ArrayList getChains()
	{
		return this.chains;
	}

	public void setChains(final ArrayList chains)
	{
		synchronized (this.lock)
		{
			this.chains = chains;
		}
	}

	public byte[] toPkcs12(final char[] password)
	{
		synchronized (this.lock)
		{
			// Stays null when any keystore step throws, so callers get null rather than partial
			// bytes.
			byte[] ret = null;
			ByteArrayOutputStream out = null;

			try
			{
				out = new ByteArrayOutputStream();

				final KeyStore.Builder ksb = KeyStore.Builder.newInstance("PKCS12", null,
						new KeyStore.PasswordProtection(password));
				final KeyStore ks = ksb.getKeyStore();

				// Aliases are one running counter across all chains, e.g. chains of 2 and 3
				// certificates give aliases 0 to 4, so a repeated certificate never overwrites
				// another entry.
				int alias = 0;

				for (final Iterator i = this.chains.iterator(); i.hasNext();)
				{
					final X509Certificate[] curChain = (X509Certificate[]) i.next();

					for (final X509Certificate cert : curChain)
					{
						ks.setCertificateEntry(String.valueOf(alias++), cert);
					}
				}

				ks.store(out, password);
				ret = out.toByteArray();
			}
			catch (final KeyStoreException kse)
			{
				CtxLog.g("CertCache", "Failed to serialize cert chain: " + kse);
			}
			catch (final NoSuchAlgorithmException nse)
			{
				CtxLog.g("CertCache", "Failed to serialize cert chain: " + nse);
			}
			catch (final CertificateException ce)
			{
				CtxLog.g("CertCache", "Failed to serialize cert chain: " + ce);
			}
			catch (final IOException ie)
			{
				CtxLog.g("CertCache", "Failed to serialize cert chain: " + ie);
			}

			return ret;
		}
	}

	private boolean removeChainAt(final int index)
	{
		boolean ret = false;

		// index is -1 when containsChain found no match.
		if (index != -1)
		{
			X509Certificate[] chain = (X509Certificate[]) this.chains.get(index);
			int status = CertValidity.getCertStatus(chain);
			boolean isTrustedStatus = CertValidity.isTrustedStatus(status);

			if (isTrustedStatus == false)
			{
				synchronized (this.lock)
				{
					this.chains.remove(index);
				}

				ret = true;
			}
		}

		return ret;
	}
}
