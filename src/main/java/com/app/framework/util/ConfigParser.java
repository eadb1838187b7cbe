/*
 * Splits setting text into lines and keeps each KEY=VALUE pair in a map, so values can be looked
 * up by exact key. A null text leaves the map empty.
 */
package com.app.framework.util;

import java.util.HashMap;

/**
 * 解析设置文本：每行一项，KEY=VALUE。
 */
public class ConfigParser {

    private final HashMap<String, String> values = new HashMap<String, String>();

    public ConfigParser(String content) {
        if (content == null) {
            return;
        }
        for (String line : content.split("\n")) {
            int eq = line.indexOf('=');
            // eq > 0 skips lines with no '=' and lines that start with '=' (an empty key). For a
            // duplicate key the last line wins, and a value keeps any later '=' characters.
            if (eq > 0) {
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    /**
     * 取得 key 的值，没有时返回 null。
     */
    public String getValue(String key) {
        return values.get(key);
    }
}
