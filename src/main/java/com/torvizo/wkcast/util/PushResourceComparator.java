package com.torvizo.wkcast.util;

import com.torvizo.wkcast.pushlocalresource.entity.Mp3Info;

import java.util.Comparator;

/**
 * Raw Comparator: both arguments must be Mp3Info with non-null titles, or the cast or compareTo
 * throws.
 */
public class PushResourceComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        Mp3Info mp1 = (Mp3Info) o1;
        Mp3Info mp2 = (Mp3Info) o2;
        return compareByName(mp1, mp2);
    }

    public int compareByName(Mp3Info mp1, Mp3Info mp2) {
        // String.compareTo is case-sensitive, so "Zoo" sorts before "apple".
        return mp1.title.compareTo(mp2.title);
    }
}
