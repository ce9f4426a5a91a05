package com.ailk.common.data.impl;

import java.util.HashMap;

import com.ailk.common.data.IData;

/**
 * Stand-in for the maker's data library: only the members this project calls.
 */
public class DataMap extends HashMap<String, Object> implements IData {

    private static final long serialVersionUID = 1L;

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }
}
