/*
 * Holds one AppPreferences provider and assigns its value to the application's preferences field
 * when injectMembers runs.
 */
package com.melvonex.garvodex;

import com.melvonex.garvodex.repository.AppPreferences;

import dagger.MembersInjector;
import dagger.internal.Provider;

/**
 * Fills in GarvoDexApplication's preferences field; the provider is queried once on every
 * injectMembers call.
 */
public final class GarvoDexApplication_MembersInjector implements MembersInjector<GarvoDexApplication> {
  private final Provider<AppPreferences> preferencesProvider;

  private GarvoDexApplication_MembersInjector(Provider<AppPreferences> preferencesProvider) {
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public void injectMembers(GarvoDexApplication instance) {
    // get() is called on every injection, so the provider's scope alone decides whether repeated
    // calls reuse one instance.
    injectPreferences(instance, preferencesProvider.get());
  }

  public static MembersInjector<GarvoDexApplication> create(
      Provider<AppPreferences> preferencesProvider) {
    return new GarvoDexApplication_MembersInjector(preferencesProvider);
  }

  /**
   * Writes the field directly, which requires preferences to be non-private and visible from this
   * package.
   */
  public static void injectPreferences(GarvoDexApplication instance, AppPreferences preferences) {
    instance.preferences = preferences;
  }
}
