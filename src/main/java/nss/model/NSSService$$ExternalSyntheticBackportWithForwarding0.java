/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package nss.model;

public final class NSSService$$ExternalSyntheticBackportWithForwarding0 {
}
