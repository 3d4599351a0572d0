/*
 * Seven prompt kinds, from changing email to logging off or aborting.
 */
package com.driver.jolt.joltdriver.enums;

public enum Prompt {
    Change_Email,
    Forgot_Password,
    Change_Available_Status,
    Read_Available_Status,
    Exit_App,
    Log_Off,
    Abort_Process
}
