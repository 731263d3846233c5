/*
 * Declares the Dagger component tree for the app. The tree has a singleton root, plus
 * subcomponents for activity-retained, activity, view model, fragment, view, view-with-fragment
 * and service scopes. Each small builder module names one subcomponent and binds that
 * subcomponent's Builder to the matching Hilt builder interface. Whichever component installs such
 * a module becomes the parent that can create the child. The root installs the activity-retained
 * and service builder modules. The activity-retained component installs the activity and view
 * model ones, the activity component installs fragment and view, and the fragment component
 * installs view-with-fragment. Dagger generates the implementations from these annotations, so the
 * parent-child shape lives only in the module lists.
 */
package com.melvonex.garvodex;

import com.melvonex.garvodex.service.CastService_GeneratedInjector;
import com.melvonex.garvodex.service.ProjectionService_GeneratedInjector;
import com.melvonex.garvodex.viewmodels.DashboardViewModel_HiltModules;
import com.melvonex.garvodex.viewmodels.DeviceListViewModel_HiltModules;
import com.melvonex.garvodex.viewmodels.QrScannerViewModel_HiltModules;
import com.melvonex.garvodex.viewmodels.RemoteDesktopViewModel_HiltModules;
import com.melvonex.garvodex.viewmodels.SettingsViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

public final class GarvoDexApplication_HiltComponents {
  /**
   * Holds nested types only; the private constructor blocks instantiation.
   */
  private GarvoDexApplication_HiltComponents() {
  }

  /**
   * Listing ServiceC in subcomponents makes it a child of the installing component. SingletonC
   * installs this, so services get their components straight from the root, not from any activity.
   */
  @dagger.Module(
      subcomponents = GarvoDexApplication_HiltComponents.ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Installed in SingletonC, making ActivityRetainedC a direct child of the root.
   */
  @dagger.Module(
      subcomponents = GarvoDexApplication_HiltComponents.ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, so each ActivityC is created beneath an activity-retained
   * component.
   */
  @dagger.Module(
      subcomponents = GarvoDexApplication_HiltComponents.ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, not ActivityC, so view model components are siblings of
   * activity components rather than their children.
   */
  @dagger.Module(
      subcomponents = GarvoDexApplication_HiltComponents.ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed in ActivityC, making ViewC a child of the activity component.
   */
  @dagger.Module(
      subcomponents = GarvoDexApplication_HiltComponents.ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed in ActivityC, making FragmentC a child of the activity component.
   */
  @dagger.Module(
      subcomponents = GarvoDexApplication_HiltComponents.FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed only in FragmentC, so a ViewWithFragmentC can only be created under a fragment
   * component.
   */
  @dagger.Module(
      subcomponents = GarvoDexApplication_HiltComponents.ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Root of the tree; its module list is what makes ActivityRetainedC and ServiceC reachable, and
   * ApplicationContextModule supplies the application context binding. It implements
   * GarvoDexApplication_GeneratedInjector, so the application object is injected from this
   * component. Both the jakarta.inject and javax.inject Singleton annotations are applied, so the
   * scope is declared under both package names.
   */
  @Component(
      modules = {
          GarvoDexApplication_HiltComponents.ActivityRetainedCBuilderModule.class,
          GarvoDexApplication_HiltComponents.ServiceCBuilderModule.class,
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements GarvoDexApplication_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Each of the five view models contributes its KeyModule here and its BindsModule to ViewModelC.
   * Keep the two lists paired when adding or removing a view model. The lifecycle and
   * SavedStateHandle wrapper modules make those bindings available to everything created below
   * this component.
   */
  @Subcomponent(
      modules = {
          GarvoDexApplication_HiltComponents.ActivityCBuilderModule.class,
          GarvoDexApplication_HiltComponents.ViewModelCBuilderModule.class,
          DashboardViewModel_HiltModules.KeyModule.class,
          DeviceListViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          QrScannerViewModel_HiltModules.KeyModule.class,
          RemoteDesktopViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Dagger generates the implementation of this Builder. ActivityRetainedCBuilderModule binds it
    // to the Hilt builder type.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Holds the view models' BindsModules plus the Hilt view model factory module. Implementing
   * ViewModelFactoriesEntryPoint lets the factory reach these bindings through this component.
   */
  @Subcomponent(
      modules = {
          DashboardViewModel_HiltModules.BindsModule.class,
          DeviceListViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          QrScannerViewModel_HiltModules.BindsModule.class,
          RemoteDesktopViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Implements MainActivity_GeneratedInjector, so MainActivity's fields are injected from this
   * component. The fragment and view builder entry points let Hilt's managers create FragmentC and
   * ViewC from here.
   */
  @Subcomponent(
      modules = {
          GarvoDexApplication_HiltComponents.FragmentCBuilderModule.class,
          GarvoDexApplication_HiltComponents.ViewCBuilderModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    // ActivityCBuilderModule binds this builder inside ActivityRetainedC.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Installs only the view-with-fragment builder module. Its entry points give fragments their
   * default view model factories and let views attached to a fragment build ViewWithFragmentC.
   */
  @Subcomponent(
      modules = GarvoDexApplication_HiltComponents.ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Leaf component with no modules; it adds no bindings of its own beyond what ActivityC provides.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Leaf component with no modules; it sees bindings from FragmentC and its ancestors.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Implements the CastService and ProjectionService injectors, so both services are injected from
   * a child of SingletonC. They can therefore use only singleton-level bindings, not activity
   * ones.
   */
  @Subcomponent
  public abstract static class ServiceC implements CastService_GeneratedInjector,
      ProjectionService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    /**
     * ServiceCBuilderModule binds this builder in SingletonC.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }
}
