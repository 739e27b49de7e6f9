/**
 * One moving piece of an EnemyWave: position, speed per tick, acceleration, remaining ticks and
 * size in pixels.
 */
public class Particle {
    int x;
    int y;
    int dx;
    int dy;
    int accel;
    int life;
    int size;
}
