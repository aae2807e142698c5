/*
 * Holds a custom C2D_MESSAGE permission name as a string constant.
 */
package com.brarotra.sl;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.ares.wog.permission.C2D_MESSAGE";
    }
}
