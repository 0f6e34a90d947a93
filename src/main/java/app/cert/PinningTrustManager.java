/*
 * Checks TLS server chains by first asking a per-host trust manager obtained from SolleNo, and
 * when that rejects the chain, may let the user accept it through a PromptListener callback.
 * Accepted chains go into a CertChainCache, from which a keystore-backed trust manager is built
 * and handed to SolleNo as a fallback before the check is retried once. The process-wide instance
 * comes from getInstance, and setPinnedHost must run before any check, since it creates the
 * manager the check calls. checkServerTrusted runs one check at a time under a ReentrantLock,
 * while the wait for the user's answer uses a separate monitor.
 */
package app.cert;

import com.pelvaro.worx.sdk.CtxLog;

import app.solleno.SolleNo;
import app.vpn.ConnectionStore;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// A trust manager that delegates to the pinning trust manager and lets the user decide whether to
// trust server certificate chains which that trust manager rejects.
public class PinningTrustManager implements X509TrustManager
{
	private static final String TAG = "b";

	public interface PromptListener
	{
		void promptUser(final X509Certificate[] peerChain,
									final UserResponse response);
	}

	public interface UserResponse
	{
		void onResponse(final boolean accept);
	}

	private X509TrustManager pinningManager;
	/**
	 * Null until a user-accepted or cached chain is seen; setPinnedHost resets it.
	 */
	private X509TrustManager previouslySeenManager = null;
	/**
	 * Result slot written by the prompt callback and read by the check loop; checkServerTrusted
	 * clears it before each prompt.
	 */
	private boolean userAccepted = false;
	private String pinnedHost;
	/**
	 * Wait/notify object used only for the prompt handshake.
	 */
	private final Object monitor = new Object();
	private final Lock lock = new ReentrantLock();
	private PromptListener promptListener;

	protected CertChainCache certCache;

	// Starts with an empty certificate chain cache.
	private PinningTrustManager()
	{
		certCache = new CertChainCache(new ArrayList<X509Certificate[]>());
	}

	private X509TrustManager createPreviouslySeenManager()
	{
		X509TrustManager ret = null;

		try
		{
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading from a null stream creates an empty keystore.
			trustStore.load(null, null);

			// Aliases user_cert1, user_cert2 and so on run across all chains, so no entry replaces
			// another.
			int i = 0;

			for (Object seenChain : certCache.getChains())
			{
				for (X509Certificate cert : (X509Certificate[]) seenChain)
				{
					i++;
					String alias = "user_cert" + i;

					trustStore.setCertificateEntry(alias, cert);
				}
			}

			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);

			// If the factory returns more than one X509 manager, the last one wins.
			for (TrustManager tmu : tmf.getTrustManagers())
			{
				if (tmu instanceof X509TrustManager)
				{
					ret = (X509TrustManager) tmu;
				}
			}

			if (ret == null)
			{
				throw new IllegalStateException("Should never happen");
			}
		}
		catch (final Exception e)
		{
			// Any failure, including the state check above, is logged and yields null, which makes
			// updatePinningManager fall back to the plain host manager.
			CtxLog.q(TAG, "Failed to create previously seen certificate trust manager", e);
		}

		return ret;
	}

	public CertChainCache getCertCache()
	{
		return certCache;
	}

	public static PinningTrustManager getInstance()
	{
		return InstanceHolder.INSTANCE;
	}

	// Accepts a chain found in the cache, otherwise asks the user; once accepted, the pinning
	// manager is rebuilt so that it also trusts the cached chains.
	private void handleUnknownServerCert(final X509Certificate[] chain)
			throws CertificateException
	{
		try
		{
			// A cached chain that still passes validity needs no prompt.
			if (!this.certCache.containsChain(chain))
			{
				boolean promptUser = promptUserToAccept(chain);

				if (!promptUser)
				{
					CtxLog.Info(TAG, "User Rejected Server Trust");

					throw new CertificateException("User Rejected Server Trust");
				}

				CtxLog.Info(TAG, "User accepted cert? " + userAccepted);

				this.certCache.addChain(chain);
			} else {
				// A cache hit counts as acceptance, so the caller retries the check.
				this.userAccepted = true;
			}

			// A rejection has already thrown, so true here means the user accepted or the cache
			// matched.
			if (this.userAccepted)
			{
				this.previouslySeenManager = createPreviouslySeenManager();
				updatePinningManager();
			}
		}
		catch (final Exception e)
		{
			// Every failure, including the rejection thrown above, leaves as the same
			// CertificateException.
			CtxLog.Error(TAG, "Exception in unknown server cert handler. " + e);
			throw new CertificateException("User Rejected Server Trust");
		}
	}

	private void onUserResponse(final AtomicBoolean gotResponse, final boolean accepted)
	{
		CtxLog.g(TAG, "Got user response");

		// Written before the flag and the notify, so the waiting thread sees the answer when it
		// wakes.
		this.userAccepted = accepted;
		gotResponse.set(true);

		// notifyAll needs the monitor; the waiter releases it inside wait(), so a callback on
		// another thread can enter, and one made on the prompting thread re-enters the monitor it
		// already holds.
		synchronized (this.monitor)
		{
			this.monitor.notifyAll();
		}
	}

	// Asks the prompt listener and blocks until the user has answered.
	private boolean promptUserToAccept(final X509Certificate[] chain)
	{
		// Holding the monitor across promptUser keeps a callback from another thread from
		// notifying before the wait starts; a callback on this same thread sets gotResponse first,
		// so the loop never waits.
		synchronized (this.monitor)
		{
			if (this.promptListener != null)
			{
				final AtomicBoolean gotResponse = new AtomicBoolean(false);

				CtxLog.g(TAG, "Asking user to accept server cert");

				this.promptListener.promptUser(chain, new UserResponse()
				{
					@Override
					public void onResponse(final boolean accepted)
					{
						onUserResponse(gotResponse, accepted);
					}
				});

				try
				{
					CtxLog.g(TAG, "Waiting for user to accept server cert");

					while (!gotResponse.get())
					{
						// The loop re-checks the flag, so a spurious wakeup does not end the wait.
						this.monitor.wait();
					}
				}
				catch (final InterruptedException e)
				{
					CtxLog.q(TAG,
							"Thread interrupted while waiting for user to accept untrusted server certificate",
							e);
					// Restores the interrupt flag; the method then returns userAccepted, which is
					// false unless the callback already answered.
					Thread.currentThread().interrupt();
				}
				catch (final Exception e)
				{
					CtxLog.k(TAG, "Wait cancelled/failed for user to accept server certificate", e);
				}
			}
			else
			{
				// With no listener userAccepted stays false, so the unknown chain is rejected.
				CtxLog.Warning(TAG,
						"Server cert prompt listener is null, can't ask user to accept unknown server cert.");
			}
		}

		return this.userAccepted;
	}

	private void updatePinningManager()
	{
		if (this.previouslySeenManager != null)
		{
			// The fallback manager lets chains from the cache pass for this host.
			this.pinningManager = SolleNo.getInstance().getTrustManagerWithFallback(
					this.pinnedHost, this.previouslySeenManager);
		}
		else
		{
			this.pinningManager = SolleNo.getInstance().getTrustManager(this.pinnedHost);
		}
	}

	public void clearPromptListener()
	{
		this.promptListener = null;
	}

	@Override
	public void checkClientTrusted(final X509Certificate[] arg0, final String arg1)
			throws CertificateException
	{
		// Client authentication is never accepted.
		throw new CertificateException("Client certificates not supported!");
	}

	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String authType)
			throws CertificateException
	{
		try
		{
			CtxLog.Info(TAG, "Check Server Trusted Entry");

			// One check at a time, so concurrent handshakes cannot interleave prompts or replace
			// pinningManager during a check.
			lock.lock();

			// retry is false on the first pass and true after it, so handleCertError lets the
			// first failure through and rethrows a second one: at most one retry happens.
			for (boolean retry = false; true; retry = true)
			{
				// Try against the trust manager
				try
				{
					this.pinningManager.checkServerTrusted(chain, authType);
					break;
				}
				catch (final CertificateException ex)
				{
					this.userAccepted = false;

					CtxLog.Info(TAG, "Check Server Trusted Entry Certificate Exception");

					handleCertError(retry, ex);

					// With untrusted servers blocked, no prompt is shown.
					if (ConnectionStore.getInstance().isBlockUntrustedEnabled())
					{
						throw new CertificateException("Server Certificate Not Trusted");
					}

					// It wasn't immediately rejected, prompt the user whether they trust the
					// server.
					handleUnknownServerCert(chain);

					if (this.userAccepted)
					{
						CtxLog.Info(TAG, "User accepted untrusted cert, trying again");
					}
					else
					{
						throw new CertificateException("User Rejected Cert Trust Prompt");
					}
				}
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		// No issuer is advertised as accepted.
		return new X509Certificate[0];
	}

	private void handleCertError(final boolean retried, final CertificateException ce)
			throws CertificateException
	{
		final String message = ce.getMessage();

		// Pin failures are never offered to the user, on any pass.
		if ((message != null) && message.startsWith("Pin verification failed"))
		{
			CtxLog.k(TAG, "Certificate pinning exception", ce);
			throw ce;
		}
		else if (retried)
		{
			throw ce;
		}
	}

	public void setPinnedHost(final String pinHost)
	{
		CtxLog.Info(TAG, "Setting pinning trust manager");

		this.pinnedHost = pinHost;
		// The previous host's fallback is dropped, but the cache is kept, so a later cache hit
		// rebuilds it.
		this.previouslySeenManager = null;

		updatePinningManager();
	}

	public void setPromptListener(final PromptListener pl)
	{
		this.promptListener = pl;
	}

	private interface InstanceHolder
	{
		/**
		 * Interface fields are implicitly static final; the holder is initialised, and so creates
		 * the instance, on the first getInstance call.
		 */
		public final PinningTrustManager INSTANCE = new PinningTrustManager();
	}
}
