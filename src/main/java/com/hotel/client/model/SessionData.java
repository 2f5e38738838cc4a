/*
 * Holds the logged-in username in one static field that all reading code shares; it is null until
 * set.
 */
package com.hotel.client.model;

public class SessionData {
    public static String loggedInUsername;
}
