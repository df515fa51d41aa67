package base.lib.app.util;

import java.util.Random;

public class RandomUtils {
    private static final Random RANDOM = new Random();

    // A random int from 0 to bound - 1.
    public static int nextInt(int bound) {
        return RANDOM.nextInt(bound);
    }
}
