/*
 * Callback through which DriverUtil.AskYesNo reports a confirmed log-off, email change or password
 * reset. It also declares refresh, button-highlight and list-update methods.
 */
package com.driver.jolt.joltdriver.common;

import com.driver.jolt.joltdriver.enums.Load;

public interface HollaBack {
    public void updateEmail(boolean updatePressed, String message);
    public void sendPassword(boolean updatePressed);
    public void logOut(boolean confirmed);
    public void Refresh();
    public void Refresh(String target);
    public void Refresh(String instructions, String retailerID);
    public void highLightButton(Load loadType);
    public void refreshListAdapter(String state, int position, String storeInstructions, String retailerID);
}
