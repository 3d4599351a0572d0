package com.driver.jolt.joltdriver.model;

/**
 * The OrderState object of a delivered order's answer, read as in the other order answers.
 */
public class OrderState_DeliveredOrder extends OrderState {
}
