/*
 * Declares an empty interface C with no constants or methods.
 */
package uk.co.talnonia.android_fab.constants;

public interface C {
}
