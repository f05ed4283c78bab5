/*
 * Pairs a string key with an absolute expiry time so it can wait in a delay-based queue. Ordering
 * follows expiry time, but equality and hashing use only the key.
 */
package com.sytetix.protocol.vap;

import com.sytetix.protocol.util.DateUtil;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class TtlVapMsgRef implements Delayed {
  private String key;
  private long TTL;

  public TtlVapMsgRef(String key, long delayInMilliseconds) {
    this.key = key;
    // Stores a deadline, not a duration: created at 1000 ms with a 500 ms delay, TTL becomes 1500.
    this.TTL = DateUtil.now().getTime() + delayInMilliseconds;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    TtlVapMsgRef that = (TtlVapMsgRef) obj;
    return key.equals(that.key);
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  @Override
  public long getDelay(TimeUnit timeUnit) {
    long diff = TTL - DateUtil.now().getTime();
    return timeUnit.convert(diff, TimeUnit.MILLISECONDS);
  }

  @Override
  public int compareTo(Delayed delayed) {
    TtlVapMsgRef that = (TtlVapMsgRef)delayed;
    // Earlier deadlines sort first, so the soonest-expiring key is released first.
    return this.TTL < that.TTL ? -1 : (this.TTL > that.TTL ? 1 : 0);
  }

  public boolean expired() {
    // A delay of exactly zero counts as expired.
    return getDelay(TimeUnit.MILLISECONDS) <= 0;
  }
}
