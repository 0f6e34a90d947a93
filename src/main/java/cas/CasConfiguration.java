package cas;

import android.util.Log;

/**
 * CAS configuration has following product specific configurations.
 * <p>
 * maxEventCount cannot be less than 1, in case number less than 1 is feed, maxEventCount value is set to Integer.MAX_VALUE by default.
 * <p>
 * retryTimeInMillis - Retry time in millis after which CAS JobService gets triggered to send the events.
 * retryTime cannot be less than 15min, in case the value less than 15m(which is 15*60*1000 ms)
 * is feed retryTimeInMillis will be set to 15m by default.
 * <p>
 * sendDeviceInfo - while initializing CAS configuration this can have a boolean value, this flag decides whether trackers add the device information to the attributes of their events.
 */

public class CasConfiguration {

    /**
     * 15 * 60 * 1000 = 900000 ms, which is both the default and the minimum retry interval.
     */
    private static final long defaultRetryTimeInMillis = 15 * 60 * 1000; //15m

    private int maxEventCount = Integer.MAX_VALUE;
    private long retryTimeInMillis = defaultRetryTimeInMillis;
    private boolean sendDeviceInfo;


    /**
     * CAS configuration ,pls refer to class documentation for maxEventCount, retryTimeInMillis and sendDeviceInfo.
     *
     * @param retryTimeInMillis [default - 15m]
     */
    public CasConfiguration(int maxEventCount, long retryTimeInMillis, boolean sendDeviceInfo) {

        // Zero and negative counts are replaced by Integer.MAX_VALUE rather than rejected. For
        // example, 0 becomes 2147483647, while 1 is kept.
        if (maxEventCount < 1) {
            Log.d("CAS-Configuration", "Can't set maxEventCount to less than 1, value : "
             + maxEventCount);
            this.maxEventCount = Integer.MAX_VALUE;
        } else {
            this.maxEventCount = maxEventCount;
        }
        // Values below the minimum are raised rather than rejected. For example, 60000 becomes
        // 900000, while 1800000 is kept as given.
        if (retryTimeInMillis < defaultRetryTimeInMillis) {
            Log.d("CAS-Configuration", "Can't set retryTimeInMillis to less than " +
                    "15 minutes, value : " + retryTimeInMillis);
            this.retryTimeInMillis = defaultRetryTimeInMillis;
        } else {
            this.retryTimeInMillis = retryTimeInMillis;
        }
        this.sendDeviceInfo = sendDeviceInfo;
    }

    /**
     * Default constructor, Configuration is set to default values
     * maxEventCount - Integer.MAX_VALUE
     * retryTimeInMillis - 15m
     * sendDeviceInfo - false
     */
    public CasConfiguration() {
    }

    public int getMaxEventCount() {

        return maxEventCount;
    }

    public long getRetryTimeInMillis() {

        return retryTimeInMillis;
    }

    public boolean isSendDeviceInfo() {

        return sendDeviceInfo;
    }


    @Override
    public boolean equals(Object o) {

        if (o == null) {
            return false;
        }
        if (o instanceof CasConfiguration) {
            CasConfiguration c = (CasConfiguration) o;
            return (this.maxEventCount == c.maxEventCount &&
                    this.retryTimeInMillis == c.retryTimeInMillis &&
                    this.sendDeviceInfo == c.sendDeviceInfo);
        }
        return false;
    }

    @Override
    public String toString() {
        return "[Configuration, MaxEventCont : " + maxEventCount + ", " +
                "RetryTime : " + retryTimeInMillis + ", SendDeviceInfo : " + sendDeviceInfo + "]";

    }
}
