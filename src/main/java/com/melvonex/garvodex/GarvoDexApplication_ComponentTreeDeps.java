/*
 * Empty final class with no members, state or behavior.
 */
package com.melvonex.garvodex;

public final class GarvoDexApplication_ComponentTreeDeps {
}
