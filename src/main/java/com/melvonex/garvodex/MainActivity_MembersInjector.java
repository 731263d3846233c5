/*
 * Sets MainActivity's castRepository and preferences fields from two providers. create builds the
 * injector, and injectMembers takes one value from each provider and hands each to a static
 * setter.
 */
package com.melvonex.garvodex;

import com.melvonex.garvodex.repository.AppPreferences;
import com.melvonex.garvodex.repository.CastRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<CastRepository> castRepositoryProvider;

  private final Provider<AppPreferences> preferencesProvider;

  private MainActivity_MembersInjector(Provider<CastRepository> castRepositoryProvider,
      Provider<AppPreferences> preferencesProvider) {
    this.castRepositoryProvider = castRepositoryProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Each get() runs on every injection, castRepository before preferences. If the first provider
    // throws, preferences is left unassigned.
    injectCastRepository(instance, castRepositoryProvider.get());
    injectPreferences(instance, preferencesProvider.get());
  }

  public static MembersInjector<MainActivity> create(
      Provider<CastRepository> castRepositoryProvider,
      Provider<AppPreferences> preferencesProvider) {
    return new MainActivity_MembersInjector(castRepositoryProvider, preferencesProvider);
  }

  /**
   * Static setter, callable without an injector instance; the field must be non-private for this
   * direct assignment to compile.
   */
  public static void injectCastRepository(MainActivity instance, CastRepository castRepository) {
    instance.castRepository = castRepository;
  }

  /**
   * Same direct assignment as injectCastRepository; also applies to a preferences field that
   * MainActivity inherits.
   */
  public static void injectPreferences(MainActivity instance, AppPreferences preferences) {
    instance.preferences = preferences;
  }
}
