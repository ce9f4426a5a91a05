package com.ai.ipu.common.date;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the maker's common library: only the members this project calls.
 */
public class TimeUtil {

    public static String getSysTime() throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
