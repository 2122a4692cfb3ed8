/*
 * Pins the accuracy conversions: toAndroidSafe keeps 50 and 100 as they are and maps -1, 10 and
 * 3000 to 100, 102 and 105, and the reverse conversions map codes back while passing 3000 and 1000
 * unchanged.
 */
package com.dorbefen.locationmanager.config.util;

import static com.dorbefen.locationmanager.config.util.AccuracyTranslator.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AccuracyTranslatorTest {
    @Test
    public void scaleRules() {
        assertEquals(100, toAndroidSafe(100));
        // toAndroid and toAndroidSafe disagree on 100, giving 104 and 100.
        assertEquals(104, toAndroid(100));
        assertEquals(100, toAndroidSafe(-1));
        assertEquals(105, toAndroidSafe(3000));
        assertEquals(102, toAndroidSafe(10));
        assertEquals(50, toAndroidSafe(50));
        assertEquals(-1, toCLFromAndroid(100));
        assertEquals(1000, toCLFromAndroid(105));
        assertEquals(3000, toCLFromAndroid(3000));
        assertEquals(10, toCL(102));
        assertEquals(1000, toCL(1000));
    }
}
