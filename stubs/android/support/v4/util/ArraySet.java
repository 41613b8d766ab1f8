/*
 * Stand-in for the support library's ArraySet, which the served r7 lacks: a working set, kept in
 * a plain java.util.HashSet.
 */
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E> {
}
