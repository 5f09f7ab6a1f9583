package unnamed;

/** Handed to the board's sound player and level loader, which keep no counts here. */
public final class Counters {
}
