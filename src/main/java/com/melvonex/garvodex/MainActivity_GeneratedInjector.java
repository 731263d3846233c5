/*
 * Declares the hook ActivityC implements to inject MainActivity's fields.
 */
package com.melvonex.garvodex;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
