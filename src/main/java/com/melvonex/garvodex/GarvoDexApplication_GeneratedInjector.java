/*
 * Declares the hook that SingletonC implements to inject the application object.
 */
package com.melvonex.garvodex;

public interface GarvoDexApplication_GeneratedInjector {
  void injectGarvoDexApplication(GarvoDexApplication garvoDexApplication);
}
