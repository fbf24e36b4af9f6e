/*
 * Lists the DNS server addresses the device currently uses, as host address strings. One
 * implementation is chosen when the class loads. On Android 8.0 (API 26) and later it asks
 * ConnectivityManager for the link properties of each connected network. Below that it reads the
 * net.dns1 and net.dns2 system properties. Callers use only the static getNameServers, which
 * forwards to the chosen object.
 */
package cz.dorvezo.ali.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.support.annotation.CheckResult;

import cz.dorvezo.ali.AndroidUtil;

import java.net.InetAddress;
import java.util.ArrayList;

public class NetworkInfo {
    /**
     * Chosen once per process at class initialization; the SDK check is not repeated on each call.
     */
    private static Api16 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Api26()
            : new Api16();

    private static class Api16 {
        @CheckResult
        public ArrayList<String> getNameServers() {
            ArrayList<String> ret = new ArrayList<>();
            String dns1 = AndroidUtil.getSystemProperty("net.dns1");
            // An unset property is skipped, so this path yields between zero and two entries.
            if (dns1 != null) {
                ret.add(dns1);
            }
            String dns2 = AndroidUtil.getSystemProperty("net.dns2");
            if (dns2 != null) {
                ret.add(dns2);
            }

            return ret;
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static class Api26 extends Api16 {
        private Api26() {
            super();
        }

        @Override
        @CheckResult
        public ArrayList<String> getNameServers() {
            ArrayList<String> ret = new ArrayList<>();
            ConnectivityManager manager = (ConnectivityManager) AndroidUtil.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return ret;
            }

            for (Network network : manager.getAllNetworks()) {
                android.net.NetworkInfo info = manager.getNetworkInfo(network);
                // Networks with no info, or not connected, add nothing to the result.
                if (info == null || !info.isConnected()) {
                    continue;
                }

                LinkProperties linkProperties = manager.getLinkProperties(network);
                if (linkProperties != null) {
                    // Servers are appended in network order with no de-duplication, so a server
                    // shared by two networks appears twice.
                    for (InetAddress inetAddr : linkProperties.getDnsServers()) {
                        ret.add(inetAddr.getHostAddress());
                    }
                }
            }

            return ret;
        }
    }


    @CheckResult
    public static ArrayList<String> getNameServers() {
        return API.getNameServers();
    }
}
