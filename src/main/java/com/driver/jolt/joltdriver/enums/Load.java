/*
 * Three values, Pending, Active and Settings, that highLightButton takes.
 */
package com.driver.jolt.joltdriver.enums;

public enum Load {
    Pending,
    Active,
    Settings
}
