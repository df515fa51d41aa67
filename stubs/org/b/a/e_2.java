// Replaces an obfuscated date-time library's instant: hands on to java.time.Instant.
package org.b.a;

import java.time.Instant;

public final class e_2 {
    final Instant instant;

    private e_2(Instant instant) {
        this.instant = instant;
    }

    public static e_2 a() {
        return new e_2(Instant.now());
    }

    public static e_2 a(long epochMilli) {
        return new e_2(Instant.ofEpochMilli(epochMilli));
    }

    public long b() {
        return instant.toEpochMilli();
    }
}
