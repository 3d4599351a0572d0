package com.driver.jolt.joltdriver.model;

/**
 * The Retailer object of a delivered order's answer, read as in the other order answers.
 */
public class Retailer_DeliveredOrder extends Retailer {
}
