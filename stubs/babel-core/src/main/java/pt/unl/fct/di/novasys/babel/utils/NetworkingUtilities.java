// Stand-in for the Babel runtime library (babel-core, network, channel) that the code imports and no registry serves.
package pt.unl.fct.di.novasys.babel.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkingUtilities {

    private NetworkingUtilities() {
    }

    /** The first IPv4 address of the named interface, or null when it has none or does not exist. */
    public static String getAddress(String interfaceName) {
        if (interfaceName == null)
            return null;
        try {
            NetworkInterface ni = NetworkInterface.getByName(interfaceName);
            if (ni == null)
                return null;
            Enumeration<InetAddress> addresses = ni.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress a = addresses.nextElement();
                if (a instanceof Inet4Address)
                    return a.getHostAddress();
            }
        } catch (SocketException e) {
            return null;
        }
        return null;
    }
}
