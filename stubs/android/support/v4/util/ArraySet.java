/*
 * Stand-in for the support library's ArraySet, which no reachable registry serves: hands on to the
 * JDK's HashSet.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
