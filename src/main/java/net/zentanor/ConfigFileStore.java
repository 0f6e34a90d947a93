/*
 * Stores VPN configuration bytes as files in the app-private "vpn" directory, each named as a key,
 * "@" and a suffix. writeConfigFile creates or overwrites such a file and returns its absolute
 * path, or null on an I/O error. getConfigFilePath finds the same file when the suffix is the
 * decimal form of its int argument. readConfigFile and deleteConfigFile then work on that absolute
 * path.
 */
package net.zentanor;

import android.content.Context;

import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class ConfigFileStore {
    /**
     * Tag taken from the VPN service class, so these log lines share its tag.
     */
    private static final String TAG = CitrixVpnService.class.getSimpleName();
    private static String SEPARATOR = "@";
    private static String DIR_NAME = "vpn";

    /**
     * A path that does not exist is ignored without logging.
     */
    public static void deleteConfigFile(String str) {
        File file = new File(str);
        if (file.exists()) {
            if (file.delete()) {
                CtxLog.Info(TAG, "deleted the server config file" + file.getAbsolutePath());
            } else {
                CtxLog.Info(TAG, "the is no server config file/Couldn't delete it");
            }
        }
    }

    public static String getConfigFilePath(Context context, String str, int i) {
        File dir = context.getDir(DIR_NAME, Context.MODE_PRIVATE);
        File file = new File(dir, str + SEPARATOR + i);
        if (file.isFile()) {
            return file.getAbsolutePath();
        }
        // Null when the file is absent or is a directory.
        return null;
    }

    public static byte[] readConfigFile(String str) throws IOException {
        File file = new File(str);
        // The buffer is sized from the file length at this moment, and readFully throws
        // EOFException if fewer bytes arrive.
        byte[] buff = new byte[(int) file.length()];
        CtxLog.Info(TAG, "Reading config from file : " + file.getAbsolutePath());
        try (FileInputStream fileInputStream = new FileInputStream(file);
             DataInputStream dataInputStream = new DataInputStream(fileInputStream)) {
            dataInputStream.readFully(buff);
        }
        return buff;
    }

    public static String writeConfigFile(Context context, String str, String str2, byte[] bArr) {
        File dir = context.getDir(DIR_NAME, Context.MODE_PRIVATE);
        File file = new File(dir, str + SEPARATOR + str2);
        CtxLog.Info(TAG, "Writing config to file..." + file.getAbsolutePath());
        try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
            outputStream.write(bArr);
        } catch (IOException e) {
            CtxLog.Info(TAG, "Writing to file failed");
            return null;
        }
        return file.getAbsolutePath();
    }
}
