// Stand-in for the TUN interface that VpnService.Builder.establish() hands back, which Robolectric lacks.
package standin.tun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * establish() answers one end of a packet socket pair (each write is one IP packet, as on a TUN); the
 * other end is the driver's: {@link #write} puts a packet in, {@link #next} takes one that came out.
 */
@Implements(VpnService.Builder.class)
public class TunStandIn {
    private static final BlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
    private static volatile FileOutputStream in;

    /** The DNS server the VPN set on the interface (kept here: the interface handed back is the socket pair). */
    public static volatile InetAddress dns;

    @RealObject
    private VpnService.Builder builder;
    private final List<String> allowed = new ArrayList<>();
    /** The apps the last interface established is for (empty: every app). */
    public static volatile List<String> apps = List.of();

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        dns = address;
        return builder;
    }

    private static native int pair(int device, int driver);

    /** The platform parses the text with a libcore call the JDK lacks. */
    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    /** The platform checks the package through a binder Robolectric lacks. */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowed.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        apps = List.copyOf(allowed);
        System.loadLibrary("jniinterface");
        File dir = Files.createTempDirectory("tun").toFile();
        int mode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
        ParcelFileDescriptor device = ParcelFileDescriptor.open(new File(dir, "device"), mode);
        ParcelFileDescriptor driver = ParcelFileDescriptor.open(new File(dir, "driver"), mode);
        for (File file : dir.listFiles()) {
            file.delete();
        }
        dir.delete();
        if (pair(device.getFd(), driver.getFd()) != 0) {
            throw new IOException("no socket pair");
        }
        out.clear();
        in = new FileOutputStream(driver.getFileDescriptor());
        FileInputStream reader = new FileInputStream(driver.getFileDescriptor());
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[65536];
            try {
                for (int n = reader.read(buffer); n > 0; n = reader.read(buffer)) {
                    out.add(Arrays.copyOf(buffer, n));
                }
            } catch (IOException closed) {
                // The device end went away.
            }
        }, "tun-driver");
        thread.setDaemon(true);
        thread.start();
        return device;
    }

    /** Puts one IP packet into the interface, as an app's write would. */
    public static void write(byte[] packet) throws IOException {
        in.write(packet);
    }

    /** The next IP packet the VPN wrote to the interface, or null after the wait. */
    public static byte[] next(long millis) throws InterruptedException {
        return out.poll(millis, TimeUnit.MILLISECONDS);
    }
}
