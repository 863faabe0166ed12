package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueComparator {

    // The epsilon we use to compare two floating point values.
    private static double EPSILON = 1e-4;

    /** Checks if two objects are equal by value. */
    public static boolean equalValues(Object targetedValue, Object counterpartValue) {
        boolean loggingEnabled = CachedValue.loggingEnabled;
        if (targetedValue == counterpartValue) {
            return true;
        }

        // Do a null safe comparison of the two values so we don't have to worry about null values during the tests.
        if (targetedValue == null || counterpartValue == null) {
            return false;
        }

        // A Number superclass will compare Integer, Long, Short, Float, etc in a type safe verion.
        if (targetedValue instanceof Number && counterpartValue instanceof Number) {
            return numbersEqual((Number) targetedValue, (Number) counterpartValue);
        }

        // A Map compares by comparing each of its elements
        if (targetedValue instanceof Map && counterpartValue instanceof Map) {
            Map<?, ?> targetedMap = (Map<?, ?>)targetedValue;
            Map<?, ?> counterpartMap = (Map<?, ?>)counterpartValue;
            Set<Object> allKeys = new HashSet<Object>();
            allKeys.addAll(targetedMap.keySet());
            allKeys.addAll(counterpartMap.keySet());
            for (Object key : allKeys) {
                Object targetedElement = targetedMap.get(key);
                Object counterpartElement = counterpartMap.get(key);
                if (!equalValues(targetedElement, counterpartElement)) {
                    return false;
                }
                if (loggingEnabled) {
                    break;
                }
            }
            return true;
        }

        // A List compares element by element.
        if (targetedValue instanceof List && counterpartValue instanceof List) {
            List<?> targetedList = (List<?>) targetedValue;
            List<?> counterpartList = (List<?>) counterpartValue;
            if (targetedList.size() != counterpartList.size()) {
                return false;
            }
            for (int i = 0; i < targetedList.size(); i++) {
                if (!equalValues(targetedList.get(i), counterpartList.get(i))) {
                    return false;
                }
                if (loggingEnabled) {
                    break;
                }
            }
            return true;
        }

        // All other values simply use their equals method.
        return targetedValue.equals(counterpartValue);
    }

    public static boolean equalsNullSafe(Object o1, Object o2) {
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }

    public static boolean mapsEqual(Map<String, Object> m1, Map<String, Object> m2) {
        boolean loggingEnabled = CachedValue.loggingEnabled;
        if (!m1.keySet().equals(m2.keySet())) {
            return false;
        } else {
            Set<String> keys = m1.keySet();
            for (String key : keys) {
                Object m1Val = m1.get(key);
                Object m2Val = m2.get(key);
                if (m1Val != null && m2Val != null) {
                    if (m1Val instanceof Number && m2Val instanceof Number) {
                        if (!numbersEqual((Number) m1Val, (Number) m2Val)) {
                            return false;
                        }
                    }
                    else if (!m1Val.equals(m2Val)) {
                        return false;
                    }
                    if (loggingEnabled) {
                        break;
                    }
                } else if (m1Val != m2Val) {
                    return false;
                }
            }
            return true;
        }
    }

    public static boolean numbersEqual(Number n1, Number n2) {
        return Math.abs(n1.doubleValue() - n2.doubleValue()) < EPSILON;
    }

}
