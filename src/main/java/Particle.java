/**
 * One moving point of an Effect: position, velocity, acceleration, remaining life and size.
 */
public final class Particle {
    int x;
    int y;
    int velX;
    int velY;
    int accel;
    int life;
    int size;
}
