package sk.quavebex.tinetmobile.data;

import java.net.NetworkInterface;
import java.net.SocketException;

public class Utils {

    /**
     * MAC address of the named interface as "AA:BB:CC:DD:EE:FF", or an empty string when the
     * interface or its address is not available
     */
    public static String getMACAddress(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            if (networkInterface != null) {
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac != null) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        if (sb.length() > 0) sb.append(':');
                        sb.append(String.format("%02X", b));
                    }
                    return sb.toString();
                }
            }
        } catch (SocketException ignored) {}
        return "";
    }
}
