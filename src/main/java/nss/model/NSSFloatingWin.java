/*
 * Empty marker interface, passed as a parameter to ChangeWindowMode.
 */
package nss.model;

public interface NSSFloatingWin {
}
