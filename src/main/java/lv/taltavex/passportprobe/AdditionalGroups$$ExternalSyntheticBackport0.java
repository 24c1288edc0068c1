/*
 * Empty final class with no members; nothing in the shown code refers to it.
 */
package lv.taltavex.passportprobe;

public final class AdditionalGroups$$ExternalSyntheticBackport0 {
}
