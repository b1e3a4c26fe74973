/*
 * Holds an empty nested SMConstants class and no other members.
 */
package com.motorola.simmanager;

public class SMInvoke {

    public static class SMConstants {
    }
}
