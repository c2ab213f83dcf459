// Stands in for the maker's library class NetworkUtil.
package cn.com.selmelin.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.InetAddress;

/** Network helpers. */
public class NetworkUtil {
    /**
     * The active network's class: 0 none, 2 a 2G mobile network, 3 other mobile networks
     * (3G and newer), 10 wifi or any other connected network.
     */
    public static int getNetWorkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 10;
        }
        switch (info.getSubtype()) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return 2;
        default:
            return 3;
        }
    }

    /**
     * Average round trip in ms of count reachability probes of host, each waiting at most
     * timeout seconds; throws IOException when the host is unknown or never answered.
     */
    public static long ping(String host, int count, int timeout) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        long total = 0;
        int answered = 0;
        for (int i = 0; i < count; i++) {
            long begin = System.currentTimeMillis();
            if (address.isReachable(timeout * 1000)) {
                total += System.currentTimeMillis() - begin;
                answered++;
            }
        }
        if (answered == 0) {
            throw new IOException(host + " unreachable");
        }
        return total / answered;
    }
}
