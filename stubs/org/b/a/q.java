// Replaces an obfuscated date-time library's zone: hands on to java.time.ZoneId.
package org.b.a;

import java.time.ZoneId;

public final class q {
    final ZoneId zone;

    private q(ZoneId zone) {
        this.zone = zone;
    }

    public static q a() {
        return new q(ZoneId.systemDefault());
    }
}
