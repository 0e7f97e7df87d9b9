/*
 * Event carrying the key of a setting whose stored value changed.
 */
package com.shop.chaozhi.util;

public class SettingChangedEvent {
    public final String key;

    SettingChangedEvent(String key) {
        this.key = key;
    }
}
