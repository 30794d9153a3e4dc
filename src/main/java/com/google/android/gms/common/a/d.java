/*
 * Holds a count limit, a time window in milliseconds and a string-keyed map of longs; the
 * no-argument form uses 10 within 60000 ms.
 */
package com.google.android.gms.common.a;

import android.support.v4.util.SimpleArrayMap;

public class d {
  private final long windowMillis;
  private final int limit;
  private final SimpleArrayMap<String, Long> cache;

  public d() {
    this.windowMillis = 60000L;
    this.limit = 10;
    this.cache = new SimpleArrayMap<>(10);
  }

  public d(int count, long millis) {
    this.windowMillis = millis;
    this.limit = count;
    this.cache = new SimpleArrayMap<>();
  }
}
