/*
 * Declares an empty public final class with no members and no behaviour.
 */
package app.ixnoza.android;

public final class DeadlineWidget$$ExternalSyntheticBackport0 {}
