/*
 * Stand-in for NoHttp's Headers (com.yolanda.nohttp), which no registry serves: the response's
 * header fields by name.
 */
package com.yolanda.nohttp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Headers extends LinkedHashMap<String, List<String>> {

    public Headers(Map<String, List<String>> fields) {
        super(fields);
    }
}
