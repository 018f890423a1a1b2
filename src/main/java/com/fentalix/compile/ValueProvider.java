/*
 * Supplier-style interface whose get takes no argument and returns an Object.
 */
package com.fentalix.compile;

public interface ValueProvider{
    Object get();
}
