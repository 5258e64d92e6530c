/*
 * Factory that creates a new BaseFragment on every get call from the Context and Session its two
 * providers supply. The static provide method builds one directly, without providers.
 */
package app.inject;

import android.content.Context;

import factories.Factory;
import providers.Provider;

public final class KeyFactory implements Factory<BaseFragment> {
  private final Provider<Context> contextProvider;

  private final Provider<Session> dependencyProvider;

  public KeyFactory(Provider<Context> contextProvider, Provider<Session> dependencyProvider) {
    this.contextProvider = contextProvider;
    this.dependencyProvider = dependencyProvider;
  }

  @Override
  public BaseFragment get() {
    return provide(contextProvider.get(), dependencyProvider.get());
  }

  public static KeyFactory create(Provider<Context> contextProvider,
      Provider<Session> dependencyProvider) {
    return new KeyFactory(contextProvider, dependencyProvider);
  }

  /**
   * The dependency arrives as Object and is cast to Session, so passing any other type throws
   * ClassCastException.
   */
  public static BaseFragment provide(Context context, Object dependency) {
    return new BaseFragment(context, (Session) dependency);
  }
}
