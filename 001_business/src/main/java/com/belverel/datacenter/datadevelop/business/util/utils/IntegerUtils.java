/*
 * Null-tolerant helpers that convert an object to an Integer and compare two Integers.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

import java.util.Optional;

public class IntegerUtils {

    public static Integer valueOfString(Object object){
        String notNullValue = StringUtils.getNotNullValue(object);
        if (!Optional.ofNullable(notNullValue).isPresent()) {
            return null;
        }
        // Integer.valueOf throws NumberFormatException when the text is not a decimal integer.
        return Integer.valueOf(notNullValue);
    }

    public static boolean isEquals(Integer integer1, Integer integer2) {
        if (Optional.ofNullable(integer1).isPresent() && Optional.ofNullable(integer2).isPresent()) {
            // Compares the unboxed values, because == on two Integer objects compares references
            // and can be false for equal values such as 1000.
            return integer1.intValue() == integer2.intValue();
        }else if (!Optional.ofNullable(integer1).isPresent() && !Optional.ofNullable(integer2).isPresent()) {
            return true;
        }else {
            return false;
        }
    }
}
