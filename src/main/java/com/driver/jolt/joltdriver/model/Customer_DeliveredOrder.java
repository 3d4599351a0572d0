package com.driver.jolt.joltdriver.model;

/**
 * The Customer object of a delivered order's answer, read as in the other order answers.
 */
public class Customer_DeliveredOrder extends Customer {
}
