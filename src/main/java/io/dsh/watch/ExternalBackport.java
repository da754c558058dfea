/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package io.dsh.watch;

public final class ExternalBackport {}
