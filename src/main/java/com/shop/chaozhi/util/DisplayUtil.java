package com.shop.chaozhi.util;

/**
 * helper function for Display
 *
 */
public class DisplayUtil {
}
