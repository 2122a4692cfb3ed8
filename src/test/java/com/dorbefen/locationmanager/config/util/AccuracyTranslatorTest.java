package com.dorbefen.locationmanager.config.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AccuracyTranslatorTest {
    @Test
    public void scaleRules() {
        assertEquals(100, AccuracyTranslator.toAndroidSafe(100));
        assertEquals(104, AccuracyTranslator.toAndroid(100));
        assertEquals(100, AccuracyTranslator.toAndroidSafe(-1));
        assertEquals(105, AccuracyTranslator.toAndroidSafe(3000));
        assertEquals(102, AccuracyTranslator.toAndroidSafe(10));
        assertEquals(50, AccuracyTranslator.toAndroidSafe(50));
        assertEquals(-1, AccuracyTranslator.toCLFromAndroid(100));
        assertEquals(1000, AccuracyTranslator.toCLFromAndroid(105));
        assertEquals(3000, AccuracyTranslator.toCLFromAndroid(3000));
        assertEquals(10, AccuracyTranslator.toCL(102));
        assertEquals(1000, AccuracyTranslator.toCL(1000));
    }
}
