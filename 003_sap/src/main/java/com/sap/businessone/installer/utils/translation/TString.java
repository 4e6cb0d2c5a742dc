/*
 * Holds a translation key whose text is looked up on each toString call. The longest dotted prefix
 * of the key parts that Translation's bundle contains is used, or else the first part. Exact keys
 * skip the lookup and return the key itself.
 */
package com.sap.businessone.installer.utils.translation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class TString {
  private final String mainKey;
  private final List<String> alternativeKeys;
  private final boolean translate;

  private TString(List<String> keys, boolean translate) {
    // Needs at least one part. For parts a, b, c the alternatives are a.b.c then a.b; descending
    // order puts the longer prefix first because it extends the shorter one.
    this.mainKey = keys.get(0);
    // dotted prefixes of the key parts, longest first
    this.alternativeKeys = IntStream
        .range(1, keys.size())
        .boxed()
        .map(i -> keys.subList(0, i + 1))
        .map(col -> String.join(".", col))
        .sorted((a, b) -> b.compareTo(a))
        .collect(Collectors.toList());
    this.translate = translate;
  }

  public TString(String... key) {
    this(Arrays.asList(key), true);
  }

  public static TString exact(String key) {
    return new TString(Collections.singletonList(key), false);
  }

  public String format(Object... args) {
    return String.format(toString(), args);
  }

  @Override
  public String toString() {
    if (!translate) return mainKey;
    String matchingKey = alternativeKeys.stream().filter(Translation::hasString).findFirst().orElse(mainKey);
    return Translation.getString(matchingKey);
  }
}
