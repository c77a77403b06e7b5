/*
 * Checks collections so that a null collection counts as empty, the same as one with no elements.
 */
package com.telravio.javax.collection;

import java.util.Collection;

/**
 * 集合工具类
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
