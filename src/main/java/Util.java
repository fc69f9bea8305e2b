import java.util.Random;

public final class Util {
    // Shared by every roll of the game: scatter, rain and the hit chances.
    static Random random = new Random();
}
