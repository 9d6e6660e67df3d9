/*
 * Holds two permission name strings as constants in a nested permission class.
 */
package no.nordicsemi.pgt.gotcha2;

public final class Manifest { 
    public static final class permission { 
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE"; 
        public static final String LOG="no.nordicsemi.android.LOG"; 
    } 
}
