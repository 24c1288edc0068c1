/*
 * Declares an empty public final class with no fields or methods.
 */
package lv.taltavex.passportprobe;

public final class CscaTrust$$ExternalSyntheticBackport0 {}
