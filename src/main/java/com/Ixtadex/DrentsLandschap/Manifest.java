/*
 * Exposes the package's custom permission name as a constant string.
 */
package com.Ixtadex.DrentsLandschap;

public final class Manifest { 
    public static final class permission { 
        public static final java.lang.String C2D_MESSAGE="com.Ixtadex.DrentsLandschap.permission.C2D_MESSAGE";
    } 
}
