/*
 * Checks that NetworkInfo.getNameServers lists, in order and as address strings, the DNS servers
 * in the active network's link properties, and lists none once no network is left.
 */
package cz.dorvezo.ali.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NetworkInfoTest {
    @Test
    public void nameServersComeFromConnectedNetworks() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        LinkProperties properties = new LinkProperties();
        properties.setDnsServers(Arrays.asList(InetAddress.getByName("127.0.0.53"), InetAddress.getByName("127.0.0.54")));
        // The DNS servers are attached to the network that the shadow reports as active.
        shadowOf(manager).setLinkProperties(network, properties);

        assertEquals(Arrays.asList("127.0.0.53", "127.0.0.54"), NetworkInfo.getNameServers());

        // Both the active network info and every network are dropped, so no link properties are
        // left to read.
        shadowOf(manager).setActiveNetworkInfo(null);
        shadowOf(manager).clearAllNetworks();
        assertEquals(Collections.emptyList(), NetworkInfo.getNameServers());
    }
}
