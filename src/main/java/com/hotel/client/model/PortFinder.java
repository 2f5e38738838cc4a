/*
 * Probes local TCP ports by binding a ServerSocket and closing it at once. findAvailablePort tries
 * startPort up to startPort + maxAttempts - 1, e.g. 8080 with 3 attempts checks 8080, 8081 and
 * 8082, and throws if none binds.
 */
package com.hotel.client.model;

import java.io.IOException;
import java.net.ServerSocket;

public class PortFinder {
    public static int findAvailablePort(int startPort, int maxAttempts) {
        int port = startPort;
        // With maxAttempts of 0 or less the loop never runs and the exception is thrown at once.
        while (port < startPort + maxAttempts) {
            try (ServerSocket socket = new ServerSocket(port)) {
                return port;  // Found an available port
            } catch (IOException e) {
                port++;  // Try the next port
            }
        }
        throw new RuntimeException("No available ports found between " + startPort + " and " + (startPort + maxAttempts - 1));
    }

    public static boolean isPortAvailable(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
