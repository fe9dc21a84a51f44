/*
 * Null-tolerant string checks: isEmpty counts only null and "" as empty, while isNotBlank also
 * rejects text that is only whitespace.
 */
package com.melnelor.common.util;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return str != null && !str.isBlank();
    }
}
