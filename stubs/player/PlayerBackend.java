package player;

import engine.PlayerManager;

/**
 * Stand-in for the video player library's media engine, under the name some callers use; it is
 * the same engine as engine.PlayerManager and decodes nothing.
 */
public class PlayerBackend extends PlayerManager {
}
