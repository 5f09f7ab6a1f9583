package unnamed;

/** The type of LevelScreen.update's second parameter, which it never reads. */
public final class Ticker {
}
