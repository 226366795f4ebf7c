package com.belbeno.lang;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's {@code Pair}: a key and its value, with only the members this library
 * calls.
 */
public class Pair<K, V> {

  public Pair(K key, V value) {
    m_key = key;
    m_value = value;
  }

  /**
   * Puts each pair into a new map; a null value stays a null entry, and a later key replaces an
   * earlier one.
   */
  @SafeVarargs
  public static <K, V> Map<K, V> toMap(Pair<K, V>... pairs) {
    Map<K, V> map = new HashMap<>();
    for (Pair<K, V> pair : pairs) {
      map.put(pair.m_key, pair.m_value);
    }

    return map;
  }

  //
  // Member Variables
  //

  private final K m_key;
  private final V m_value;
}
