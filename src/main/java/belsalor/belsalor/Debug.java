/*
 * Declares an empty final class that has no fields or methods.
 */
package belsalor.belsalor;

public final class Debug {
}
