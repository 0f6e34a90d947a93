/*
 * Encrypts and decrypts byte arrays with AES-GCM. Each result is packed as a 4-byte IV length, a
 * fresh random 12-byte IV, then ciphertext with its tag, and decrypt unpacks that layout. One
 * Cipher and one SecureRandom are shared, so both methods are synchronized. Failures are logged
 * through a Koin logger resolved on first use and rethrown as WrappedException.
 */
package app.crypto2;

import app.di3.KoinPropertyHost;
import app.exception.WrappedException;
import app.jobs.KeyValueListener;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;

import java.nio.ByteBuffer;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.scope.Scope;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AesGcmCipher implements KoinPropertyHost {
   static final KProperty[] properties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AesGcmCipher.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;"))};
   public static final AesGcmCipher.Companion Companion = new AesGcmCipher.Companion(null);
   private final String tag;
   private final Lazy loggerLazy;
   /**
    * Shared by encrypt and decrypt and re-initialized on every call, so calls must not interleave;
    * the synchronized methods ensure that.
    */
   private final Cipher cipher;
   private final SecureRandom random;

   private final KeyValueListener getLogger2() {
      Lazy lazy = this.loggerLazy;
      KProperty property = properties[0];
      return (KeyValueListener)lazy.getValue();
   }

   public synchronized byte[] encrypt(Key secretKey, byte[] rawData) {
      try {
         Intrinsics.checkParameterIsNotNull(secretKey, "secretKey");
         Intrinsics.checkParameterIsNotNull(rawData, "rawData");

         byte[] result;
         try {
            // Each call draws a new random 12-byte IV; mode 1 is Cipher.ENCRYPT_MODE and 128 is
            // the tag length in bits.
            byte[] iv = new byte[12];
            this.random.nextBytes(iv);
            this.cipher.init(1, secretKey, new GCMParameterSpec(128, iv));
            byte[] encryptedData = this.cipher.doFinal(rawData);
            Intrinsics.checkExpressionValueIsNotNull(encryptedData, "cipher.doFinal(rawData)");
            // Layout: IV length (int), IV, ciphertext with tag
            ByteBuffer byteBuffer = ByteBuffer.allocate(16 + encryptedData.length);
            // The buffer holds 4 bytes for this int, 12 for the IV, and the doFinal output; a
            // 10-byte input yields 26 bytes of ciphertext and tag, so the array is 42 bytes.
            byteBuffer.putInt(iv.length);
            byteBuffer.put(iv);
            byteBuffer.put(encryptedData);
            byte[] packed = byteBuffer.array();
            Intrinsics.checkExpressionValueIsNotNull(packed, "byteBuffer.array()");
            result = packed;
         } catch (Exception e) {
            // Any failure is logged under the tag and then wrapped, so callers see one exception
            // type.
            this.getLogger2().onFailed(this.tag, "!@ cannot encrypt " + e);
            throw new WrappedException("Cannot encrypt ", e);
         }

         return result;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public synchronized byte[] decrypt(Key secretKey, byte[] encryptedData) {
      try {
         Intrinsics.checkParameterIsNotNull(secretKey, "secretKey");
         Intrinsics.checkParameterIsNotNull(encryptedData, "encryptedData");

         byte[] result;
         try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(encryptedData);
            Intrinsics.checkExpressionValueIsNotNull(byteBuffer, "byteBuffer");
            // The leading int sizes the IV, so this reads back what encrypt wrote; a negative or
            // too large length throws here, and the exception is caught below and wrapped.
            byte[] iv = new byte[byteBuffer.getInt()];
            byteBuffer.get(iv);
            byte[] cipherTextSize = new byte[byteBuffer.remaining()];
            byteBuffer.get(cipherTextSize);
            // Mode 2 is Cipher.DECRYPT_MODE; doFinal checks the GCM tag over the remaining bytes
            // and throws if the data or key do not match.
            this.cipher.init(2, secretKey, new GCMParameterSpec(128, iv));
            byte[] decryptedData = this.cipher.doFinal(cipherTextSize);
            Intrinsics.checkExpressionValueIsNotNull(decryptedData, "cipher.doFinal(encrypted)");
            result = decryptedData;
         } catch (Exception e) {
            this.getLogger2().onFailed(this.tag, "!@ cannot decrypt " + e);
            throw new WrappedException("Cannot decrypt ", e);
         }

         return result;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public Koin getKoin() {
      return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
   }

   public AesGcmCipher() {
      try {
         this.tag = "AesGcmCrypto";
         Scope rootScope = this.getKoin().getScopeRegistry().getRootScope();
         // The logger is looked up from the root scope only when first needed; Cipher.getInstance
         // can throw checked exceptions, which the catch rethrows undeclared.
         this.loggerLazy = LazyKt.lazy(new LoggerLookup(rootScope, null, null));
         this.cipher = Cipher.getInstance("AES/GCM/NoPadding");
         this.random = new SecureRandom();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased, so the original throwable propagates unchanged; the
      // RuntimeException return type only lets callers write throw.
      throw (T) thrown;
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
