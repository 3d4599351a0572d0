package com.driver.jolt.joltdriver.model;

/**
 * The Dispatcher object of a delivered order's answer, read as in the other order answers.
 */
public class Dispatcher_DeliveredOrder extends Dispatcher {
}
