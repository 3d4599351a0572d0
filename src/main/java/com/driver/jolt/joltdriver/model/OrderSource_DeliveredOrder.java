package com.driver.jolt.joltdriver.model;

/**
 * The OrderSource object of a delivered order's answer, read as in the other order answers.
 */
public class OrderSource_DeliveredOrder extends OrderSource {
}
