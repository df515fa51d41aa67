// Replaces an obfuscated date-time library's duration: hands on to java.time.Duration.
package org.b.a;

import java.time.Duration;

public final class d_2 {
    private final Duration duration;

    private d_2(Duration duration) {
        this.duration = duration;
    }

    public static d_2 a(long days) {
        return new d_2(Duration.ofDays(days));
    }

    public long a() {
        return duration.getSeconds();
    }
}
