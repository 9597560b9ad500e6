/*
 * Declares an empty interface with no constants or methods.
 */
package at.fhj.ways4all.navcom.common;

public interface IOptions {
}
