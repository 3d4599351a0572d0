package com.driver.jolt.joltdriver.model;

/**
 * Gson model of the RetailUser object in the server's order answers; the app reads none of its
 * fields.
 */
public class RetailUser {
}
