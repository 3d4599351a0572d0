package com.driver.jolt.joltdriver.model;

/**
 * The Driver object of a delivered order's answer, read as in the other order answers.
 */
public class Driver_DeliveredOrder extends Driver {
}
