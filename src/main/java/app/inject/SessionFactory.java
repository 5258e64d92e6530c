/*
 * Factory that creates a new Session on every get call from a Context and two SessionDependency
 * values. Each value is pulled fresh from its provider each time, and nothing is cached between
 * calls.
 */
package app.inject;

import android.content.Context;

import factories.Factory;
import providers.Provider;
import support.SessionDependency;

public final class SessionFactory implements Factory<Session> {
  private final Provider<Context> contextProvider;

  /**
   * The settings and repository providers share one type, so the compiler cannot catch swapped
   * arguments; keep the constructor order as it is.
   */
  private final Provider<SessionDependency> settingsProvider;

  private final Provider<SessionDependency> repositoryProvider;

  public SessionFactory(Provider<Context> contextProvider,
      Provider<SessionDependency> settingsProvider,
      Provider<SessionDependency> repositoryProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public Session get() {
    return provide(contextProvider.get(), settingsProvider.get(), repositoryProvider.get());
  }

  public static SessionFactory create(Provider<Context> contextProvider,
      Provider<SessionDependency> settingsProvider, Provider<SessionDependency> repositoryProvider) {
    return new SessionFactory(contextProvider, settingsProvider, repositoryProvider);
  }

  /**
   * The order is context, then settings, then repository, and it must match the Session
   * constructor.
   */
  public static Session provide(Context context, SessionDependency settings,
      SessionDependency repository) {
    return new Session(context, settings, repository);
  }
}
