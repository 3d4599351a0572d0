/*
 * Lists three delivery states, including a future one that was accepted.
 */
package com.driver.jolt.joltdriver.enums;

public enum DeliveryState {
    Preparation,
    Future,
    Future_Accepted
}
