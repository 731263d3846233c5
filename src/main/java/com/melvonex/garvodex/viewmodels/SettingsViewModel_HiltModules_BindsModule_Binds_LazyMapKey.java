package com.melvonex.garvodex.viewmodels;

/**
 * The key string must match SettingsViewModel's fully-qualified name, so update it if the class
 * moves or is renamed.
 */
public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * A String Map key that is the fully-qualified class name for {@link SettingsViewModel}.
   *
   */
  public static String lazyClassKeyName = "com.melvonex.garvodex.viewmodels.SettingsViewModel";

  /**This is the type that will be available in a @ViewModelKey injection.
  */
  static SettingsViewModel keepFieldType;
}
