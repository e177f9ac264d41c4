package router;

import factory.PlayerFactory;

/**
 * Stand-in for the video player library's engine switch, under the name some callers use: the
 * same setting as factory.PlayerFactory.
 */
public final class ActivityRouter {
    private ActivityRouter() {
    }

    public static void setBackend(Class<?> engine) {
        PlayerFactory.setManagerClass(engine);
    }
}
