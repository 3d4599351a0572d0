package com.driver.jolt.joltdriver.model;

/**
 * The CustomerAddress object of a delivered order's answer, read as in the other order answers.
 */
public class CustomerAddress_DeliveredOrder extends CustomerAddress {
}
