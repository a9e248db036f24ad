/*
 * Mutable two-value holder; the copy constructor copies both references from another pair.
 */
package com.lanvadex.airspeed.util;

public class Pair<T,V> {
    private T mFirst;
    private V mSecond;
    public Pair(T first, V second) {
        mFirst = first;
        mSecond = second;
    }
    public Pair(Pair<T,V> p) {
        mFirst = p.getFirst();
        mSecond = p.getSecond();
    }
    public T getFirst() { return mFirst; }
    public V getSecond() { return mSecond; }
    public void setFirst(T first) { mFirst = first; }
    public void setSecond(V second) { mSecond = second; }
}
