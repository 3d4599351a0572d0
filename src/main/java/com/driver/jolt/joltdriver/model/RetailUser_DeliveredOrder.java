package com.driver.jolt.joltdriver.model;

/**
 * The RetailUser object of a delivered order's answer, read as in the other order answers.
 */
public class RetailUser_DeliveredOrder extends RetailUser {
}
