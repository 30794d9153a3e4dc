package com.google.android.gms.common.a;

import android.support.v4.util.i;

/**
 * The no-argument form fixes a 60000 ms window with 10 as both limit and cache capacity.
 */
public class d {
  private final long a;
  private final int b;
  private final i<String, Long> c;

  public d() {
    this.a = 60000L;
    this.b = 10;
    this.c = new i<>(10);
  }

  public d(int count, long millis) {
    this.a = millis;
    this.b = count;
    this.c = new i();
  }
}
