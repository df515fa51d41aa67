// Replaces an obfuscated date-time library's zoned date-time: hands on to java.time.ZonedDateTime.
package org.b.a;

import java.time.ZonedDateTime;

public final class t {
    private final ZonedDateTime dateTime;

    private t(ZonedDateTime dateTime) {
        this.dateTime = dateTime;
    }

    public static t a(e_2 instant, q zone) {
        return new t(ZonedDateTime.ofInstant(instant.instant, zone.zone));
    }

    public static t a(q zone) {
        return new t(ZonedDateTime.now(zone.zone));
    }

    public boolean b(t other) {
        return dateTime.isAfter(other.dateTime);
    }

    public long j() {
        return dateTime.toEpochSecond();
    }
}
