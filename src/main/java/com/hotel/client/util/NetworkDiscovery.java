/*
 * Finds POS hosts on the local network by UDP broadcast: a "POS_DISCOVERY" datagram goes to a
 * port, and every sender that answers "POS_RESPONSE" is collected. The three public discovery
 * methods layer fallbacks over that broadcast: other common ports, a reachability scan of part of
 * the local subnet, and adding the loopback address. Port numbers live in mutable static fields
 * that setPorts changes and the getters expose.
 */
package com.hotel.client.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NetworkDiscovery {
    /**
     * Read by discoverComputers(int); the port-taking overloads use their own port argument
     * instead.
     */
    private static int DISCOVERY_PORT = 8888;  // Default discovery port
    private static int DATA_PORT = 9999;

    public static void setPorts(int discoveryPort, int dataPort) {
        DISCOVERY_PORT = discoveryPort;
        DATA_PORT = dataPort;
    }

    /**
     * Broadcasts on the given port. If nothing answers, it retries the other listed ports at half
     * the timeout each and stops at the first that answers. Loopback is appended after that loop,
     * but not when the first broadcast succeeds or when a broadcast throws. Example with 2000 ms
     * on 8888: 2000 ms on 8888, then up to 1000 ms each on 8880, 8889 and 8890.
     */
    public static List<String> discoverComputers(int port, int timeoutMs) {
        List<String> computers = new ArrayList<>();
        Set<String> discoveredIPs = new HashSet<>();

        try {
            // Broadcast on the requested port first.
            discoverViaBroadcast(discoveredIPs, port, timeoutMs);

            if (!discoveredIPs.isEmpty()) {
                computers.addAll(discoveredIPs);
                System.out.println("✅ Found " + discoveredIPs.size() + " computers on port " + port);
                return computers;
            }

            // If not found, try common ports.
            int[] commonPorts = {8880, 8888, 8889, 8890};
            for (int tryPort : commonPorts) {
                if (tryPort != port) {
                    // Clearing per port means the result holds hosts from one port only.
                    discoveredIPs.clear();
                    discoverViaBroadcast(discoveredIPs, tryPort, timeoutMs / 2);
                    if (!discoveredIPs.isEmpty()) {
                        computers.addAll(discoveredIPs);
                        System.out.println("✅ Found " + discoveredIPs.size() + " computers on port " + tryPort);
                        break;
                    }
                }
            }

            computers.add("127.0.0.1");

        } catch (Exception e) {
            System.err.println("Discovery error: " + e.getMessage());
        }

        return computers;
    }

    /**
     * Uses the configured discovery port, and if nobody answers, probes hosts 1 to 20 of the local
     * segment. Returns an empty list, with no loopback entry, when no site-local address is found
     * or nothing responds.
     */
    public static List<String> discoverComputers(int timeoutMs) {
        List<String> computers = new ArrayList<>();
        Set<String> discoveredIPs = new HashSet<>();

        try {
            // Get local IP to determine subnet
            String localIP = getLocalIPAddress();
            if (localIP == null) {
                return computers;
            }

            String networkSegment = extractNetworkSegment(localIP);

            discoverViaBroadcast(discoveredIPs, DISCOVERY_PORT, timeoutMs);

            // Scan network segment
            if (discoveredIPs.isEmpty()) {
                scanNetworkSegment(discoveredIPs, networkSegment, timeoutMs);
            }

            computers.addAll(discoveredIPs);

        } catch (Exception e) {
            System.err.println("Discovery error: " + e.getMessage());
        }

        return computers;
    }

    /**
     * Splits the total timeout evenly over five ports. For example, 5000 ms gives 1000 ms per
     * port, each passed to discoverComputers(int, int) along with that method's own port
     * fallbacks.
     */
    public static List<String> discoverComputersWithFallback(int timeoutMs) {
        List<String> computers = new ArrayList<>();

        // Try multiple common ports
        int[] portsToTry = {8880, 8888, 8889, 8890, 8899};

        for (int port : portsToTry) {
            try {
                System.out.println("🔍 Trying discovery on port " + port + "...");
                List<String> found = discoverComputers(port, timeoutMs / portsToTry.length);
                // remove(Object) drops only the first loopback entry, so a port counts as working
                // only if a real host answered.
                found.remove("127.0.0.1"); // its own localhost fallback: added once, below

                if (!found.isEmpty()) {
                    computers.addAll(found);
                    System.out.println("✅ Found " + found.size() + " computers on port " + port);
                    break; // Stop after finding on first port that works
                }
            } catch (Exception e) {
                System.err.println("Port " + port + " failed: " + e.getMessage());
            }
        }

        // Add localhost as fallback
        computers.add("127.0.0.1");

        return computers;
    }

    private static String getLocalIPAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                    continue;
                }

                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    // Returns the first site-local address on the first active non-loopback
                    // interface that has one; enumeration order decides when several exist.
                    if (addr.isSiteLocalAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String extractNetworkSegment(String ip) {
        try {
            String[] parts = ip.split("\\.");
            if (parts.length == 4) {
                // Keeps the first three octets plus a trailing dot, so a.b.c.d becomes "a.b.c.".
                // Input without exactly four parts falls back to the fixed default segment.
                return parts[0] + "." + parts[1] + "." + parts[2] + ".";
            }
        } catch (Exception e) {
            // Fall back to the default segment
        }
        return "192.168.1.";
    }

    private static void discoverViaBroadcast(Set<String> discoveredIPs, int port, int timeoutMs) throws Exception {
        try {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setBroadcast(true);
                // The receive timeout also bounds each single wait, so one silent interval of
                // timeoutMs ends listening.
                socket.setSoTimeout(timeoutMs);

                byte[] sendData = "POS_DISCOVERY".getBytes();
                InetAddress broadcastAddress = InetAddress.getByName(broadcastAddress());

                // Send to the specified port
                DatagramPacket sendPacket = new DatagramPacket(
                        sendData, sendData.length, broadcastAddress, port);
                socket.send(sendPacket);

                byte[] receiveData = new byte[1024];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

                // Listen for responses
                long endTime = System.currentTimeMillis() + timeoutMs;
                // Keeps reading replies until the deadline so several hosts can answer one
                // broadcast. Replies with other text are ignored, and duplicates collapse in the
                // set.
                while (System.currentTimeMillis() < endTime) {
                    try {
                        socket.receive(receivePacket);
                        String response = new String(receivePacket.getData(), 0, receivePacket.getLength()).trim();

                        if ("POS_RESPONSE".equals(response)) {
                            discoveredIPs.add(receivePacket.getAddress().getHostAddress());
                        }
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Broadcast discovery failed on port " + port + ": " + e.getMessage());
            // Rethrown after printing, so the callers' catch blocks also see the failure.
            throw e;
        }
    }

    private static void scanNetworkSegment(Set<String> discoveredIPs, String networkSegment, int timeoutMs) {
        List<Thread> threads = new ArrayList<>();

        // Probe the first 20 hosts of the segment
        for (int i = 1; i <= 20; i++) {
            // Hosts 1 to 20 are probed in parallel, one thread each. The set is guarded by its own
            // lock because HashSet is not thread-safe.
            String ip = networkSegment + i;
            Thread thread = new Thread(() -> {
                if (isComputerReachable(ip, timeoutMs)) {
                    synchronized (discoveredIPs) {
                        discoveredIPs.add(ip);
                    }
                }
            });
            thread.start();
            threads.add(thread);
        }

        // Wait for scanning to complete
        for (Thread thread : threads) {
            try {
                // Each join waits at most timeoutMs, so the scan returns once the threads end or
                // the waits run out.
                thread.join(timeoutMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static boolean isComputerReachable(String ip, int timeoutMs) {
        try {
            InetAddress address = InetAddress.getByName(ip);
            // Any lookup or probe failure counts as unreachable.
            return address.isReachable(timeoutMs);
        } catch (Exception e) {
            return false;
        }
    }

    // The address discovery broadcasts to, from discovery.broadcast.address in config.properties
    private static String broadcastAddress() {
        // Reads the properties resource on each call. A missing resource or key yields the limited
        // broadcast address.
        try (java.io.InputStream in = NetworkDiscovery.class.getResourceAsStream("/config.properties")) {
            java.util.Properties props = new java.util.Properties();
            if (in != null) props.load(in);
            return props.getProperty("discovery.broadcast.address", "255.255.255.255");
        } catch (java.io.IOException e) {
            return "255.255.255.255";
        }
    }

    public static int getDataPort() {
        return DATA_PORT;
    }

    public static int getDiscoveryPort() {
        return DISCOVERY_PORT;
    }
}
