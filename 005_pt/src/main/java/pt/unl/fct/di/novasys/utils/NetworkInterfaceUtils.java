package pt.unl.fct.di.novasys.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Properties;

/**
 * Utility class for taking a node's address from a network interface.
 */
public final class NetworkInterfaceUtils {

    private static final String INTERFACE_PROP = "interface";
    private static final String ADDRESS_PROP = "address";

    /**
     * Private constructor to prevent instantiation of this utility class.
     */
    private NetworkInterfaceUtils() {
    }

    /**
     * If the "interface" property is set, puts the first IPv4 address of that interface into the
     * "address" property. Without it, the properties are left as they are.
     *
     * @param props The properties to update.
     * @throws IllegalArgumentException if the interface does not exist or has no IPv4 address.
     */
    public static void addInterfaceIp(Properties props) throws SocketException {
        String interfaceName = props.getProperty(INTERFACE_PROP);
        if (interfaceName == null) {
            return;
        }
        NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
        if (networkInterface == null) {
            throw new IllegalArgumentException("Unknown network interface: " + interfaceName);
        }
        for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
            if (address instanceof Inet4Address) {
                props.setProperty(ADDRESS_PROP, address.getHostAddress());
                return;
            }
        }
        throw new IllegalArgumentException("No IPv4 address on network interface: " + interfaceName);
    }
}
