/*
 * Hands out Resources in the language named by SessionConfig.language through one lazily created
 * shared instance. The first call copies the given context's configuration. Later calls reuse that
 * copy and change its locale only when the language code differs. Each call then builds a new
 * configuration context from it.
 */
package app.jalromex.core;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public final class LocaleManager {
  public static LocaleManager instance;
  public Configuration configuration;

  public static LocaleManager getInstance() {
    if (instance == null) {
      instance = new LocaleManager();
    }
    return instance;
  }

  public final String getLocalizedString(AppCompatActivity activity, int resId) {
    return this.getLocalizedResources(activity).getString(resId);
  }

  public final Resources getLocalizedResources(Context context) {
    String newLanguage = SessionConfig.language.getCode();
    if (configuration == null) {
      configuration = context.getResources().getConfiguration();
      // Copied so that setLocale below changes a private object, not the configuration owned by
      // the context's resources.
      configuration = new Configuration(configuration);
    }
    // Update the locale if it's different from the currently configured locale
    Locale currentLocale = configuration.getLocales().get(0);
    Locale newLocale = new Locale(newLanguage);
    // Compares only the language, so a configured en-US stays as it is when the session code is
    // "en", while "fr" replaces it with a bare fr locale.
    if (!currentLocale.getLanguage().equals(newLocale.getLanguage())) {
      configuration.setLocale(newLocale);
    }

    // Created on every call, so each lookup reflects the session language at that moment.
    Context localizedContext = context.createConfigurationContext(configuration);
    if (localizedContext != null) {
      return localizedContext.getResources();
    }
    // Fall back to the context's own resources if localized context creation failed
    return context.getResources();
  }

}
