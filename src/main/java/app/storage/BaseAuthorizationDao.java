/*
 * Encrypts and decrypts the token of Authorization entities around storage calls that a subclass
 * supplies. Reads call queryByTrackerId or queryValid and then set each token from the decrypted
 * payload. Writes encrypt the token into payload before insertRow or updateRow. Cipher failures
 * are logged and leave the entity as it was, so reads and writes still complete.
 */
package app.storage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.cas.database.entity.Authorization;

import app.crypto.CipherProvider;
import app.crypto.DataCipher;

import java.util.List;

public abstract class BaseAuthorizationDao {
    /**
     * Fetched once when the DAO is built, and shared by every encrypt and decrypt call on this
     * instance.
     */
    private final DataCipher cipher = CipherProvider.getCipher();

    public Authorization getByTrackerId(Context context, int trackerId) {
        Authorization authorization = this.queryByTrackerId(trackerId);
        this.decryptToken(context, authorization);
        return authorization;
    }

    public List getAllAuthorizations(Context context) {
        List list = this.queryValid();
        this.decryptTokens(context, list);
        return list;
    }

    public long insertAuthorization(Context context, Authorization authorization) {
        this.encryptTokens(context, new Authorization[]{authorization});
        long result = this.insertRow(authorization);
        // The generated id is copied back, so a later updateAuthorization on the same object
        // targets this row.
        authorization.setId(result);
        return result;
    }

    public int updateAuthorization(Context context, Authorization authorization) {
        this.encryptTokens(context, new Authorization[]{authorization});
        return this.updateRow(authorization);
    }

    // Keeps only the encrypted form of the event hub token for storage; failures are logged and skipped.
    private void encryptTokens(Context context, Authorization[] authorizationArray) {
        for (Authorization authorization : authorizationArray) {
            // A null or empty token skips encryption and leaves any earlier payload as it is.
            if (authorization != null && !TextUtils.isEmpty(authorization.getToken())) {
                try {
                    // getBytes() here and new String() in decryptToken both use the default
                    // charset, so the text round-trips.
                    byte[] encryptedData = this.cipher.encrypt(authorization.getToken().getBytes());
                    authorization.setPayload(encryptedData);
                } catch (Exception e) {
                    Log.e("AuthorizationDao", "saveEventHubTokenInAndroidKeyStore: Could not encrypt and save", e);
                }
            }
        }
    }

    // Restores the plain event hub token from the stored encrypted data.
    private void decryptToken(Context context, Authorization authorization) {
        if (authorization != null && authorization.getPayload() != null) {
            try {
                byte[] decryptedData = this.cipher.decrypt(authorization.getPayload());
                authorization.setToken(new String(decryptedData));
            } catch (Exception e) {
                Log.e("AuthorizationDao", "updateEventHubTokenFromAndroidKeyStore: Could not decrypt", e);
            }
        }
    }

    private void decryptTokens(Context context, List list) {
        // The unchecked cast expects queryValid to return only Authorization objects. Null entries
        // are skipped by decryptToken.
        for (Authorization authorization : (List<Authorization>) list) {
            this.decryptToken(context, authorization);
        }
    }

    public abstract Authorization queryByTrackerId(int trackerId);

    public abstract List queryValid();

    public abstract long insertRow(Authorization authorization);

    public abstract int updateRow(Authorization authorization);

}
