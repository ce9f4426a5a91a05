package com.ailk.common.data;

import java.util.Map;

/**
 * Stand-in for the maker's data library: a map of String to Object.
 */
public interface IData extends Map<String, Object> {

    /**
     * The value as text, or null.
     */
    String getString(String name);
}
