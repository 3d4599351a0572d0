/*
 * Keeps app-wide mutable state in static fields shared by every class that reads them. It holds
 * expiry cutoff and warning flags, with the expiry strings for registration, license and
 * insurance, plus visibility and route flags. The active, pending and delivered order collections
 * are created once, when the class loads.
 */
package com.driver.jolt.joltdriver.common;

import com.driver.jolt.joltdriver.model.ActiveOrders;
import com.driver.jolt.joltdriver.model.Orders;

public class Global {

    public static boolean showUpdateInfoButton=false;

    public static boolean registrationExpirationCutoff=false;
    public static boolean registrationExpirationWarning=false;
    public static String   registrationexpiration;
    public static boolean licenseExpirationCutoff=false;
    public static boolean licenseExpirationWarning=false;
    public static String   licenseexpiration;
    public static boolean insuranceExpirationCutoff=false;
    public static boolean insuranceExpirationWarning=false;
    public static String   insuranceexpiration;
    public static boolean appIsVisible=false;

    public static boolean newRouteOverview=false;
    public static ActiveOrders ActiveOrders=new ActiveOrders();
    public static Orders PendingOrders=new Orders();
    public static Orders DeliveredOrders=new Orders();



}
