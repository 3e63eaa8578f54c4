/*
 * Fails fast on a null argument, naming it in the thrown exception.
 */
package com.welterex.util;

/**
 * 校验.
 */
public class CheckUtil {

    /**
     * 校验对象不为空.
     */
    public static void checkNull(Object obj, String name) {
        if (obj == null) {
            // A null name still concatenates, appearing as null.
            throw new NullPointerException("err: " + name + " is null");
        }
    }
}
