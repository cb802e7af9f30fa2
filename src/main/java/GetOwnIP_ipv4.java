import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

// Own IPv4 address: the first one of a network interface that is up and not loopback
public class GetOwnIP_ipv4 {
	public String getIP() {
		try {
			for(NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if(ni.isUp() && !ni.isLoopback()) {
					for(InetAddress addr : Collections.list(ni.getInetAddresses())) {
						// IPv6 addresses are skipped.
						if(addr instanceof Inet4Address) {
							return addr.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException e) {
			System.err.println(new GetDateTime().getDateTime() + " - *** ERROR: " + e.getMessage());
		}
		// Null when no up, non-loopback interface has an IPv4 address, or listing them fails.
		return null;
	}
}
