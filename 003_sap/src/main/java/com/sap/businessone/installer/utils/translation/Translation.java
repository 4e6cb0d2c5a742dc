/*
 * Gives static access to one lazily built ResourceBundle named resources.strings. setLocale
 * replaces it, and a lookup made before any locale is set loads English. The of methods wrap a
 * single formatted key in a TString, so that key has no dotted alternatives.
 */
package com.sap.businessone.installer.utils.translation;

import java.util.Locale;
import java.util.ResourceBundle;

public final class Translation {
  private static Translation instance;

  private ResourceBundle resBundle;

  private Translation(Locale locale) {
    resBundle = ResourceBundle.getBundle("resources.strings", locale);
  }

  private Translation() {
    this(new Locale("en"));
  }

  public static void setLocale(Locale locale) {
    instance = new Translation(locale);
  }

  public static boolean hasString(String key) {
    if (instance == null) instance = new Translation();
    return instance.resBundle.containsKey(key);
  }

  public static String getString(String key) {
    if (instance == null) instance = new Translation();
    return instance.resBundle.getString(key);
  }

  /**
   * The arguments format the key that is looked up, not the text returned.
   */
  public static String getString(String format, Object... args) {
    return getString(String.format(format, args));
  }

  public static TString of(String key) {
    return new TString(key);
  }

  public static TString of(String keyFormat, Object... args) {
    return new TString(String.format(keyFormat, args));
  }
}
