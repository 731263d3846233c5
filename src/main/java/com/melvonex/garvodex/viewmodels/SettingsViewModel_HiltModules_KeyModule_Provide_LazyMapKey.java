package com.melvonex.garvodex.viewmodels;

/**
 * Same key as the binds module; both must keep naming SettingsViewModel by its fully-qualified
 * class name.
 */
public final class SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * A String Map key that is the fully-qualified class name for {@link SettingsViewModel}.
   *
   */
  public static String lazyClassKeyName = "com.melvonex.garvodex.viewmodels.SettingsViewModel";

  /**This is the type that will be available in a @ViewModelKey injection.
  */
  static SettingsViewModel keepFieldType;
}
