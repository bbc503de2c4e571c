// Stand-in for a decoder that may not be written: newMap hands each string back as it stands.
package org.apache.commons.collections.list;

public class AbstractHashMap {

    public static String newMap(String s) {
        return s;
    }
}
