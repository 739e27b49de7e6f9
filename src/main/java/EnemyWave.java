/*
 * Spawns, moves, draws and resolves hits for the particles of one spell effect cast by a Unit. The
 * constructor copies the owner's spellKind into kind and, for kinds 2 to 8, takes a shared frame
 * array from the static frameCache. initParticles then builds the particle array, whose pattern
 * and count depend on kind, the owner's facing and, for kinds 3 and 4, the owner's level. Each
 * update() moves and ages every live particle and tests it against other actors or the player;
 * once all slots are spent it sets finished and drops its arrays. draw() and drawShadows() render
 * only live particles, using the position and direction state left by construction and update().
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One spell or burst effect: a set of particles spawned around the casting unit (owner), moved by
 * update() and drawn by draw() until every counted particle's life runs out. kind is read from
 * owner.spellKind once, at construction.
 */
public class EnemyWave {
    public static final byte MODE_OFF = 0;
    public static final byte MODE_ON = 1;
    // direction buffer to make up a direction array;
    byte[] directions = new byte[]{
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16
    };
    /**
     * Cosine values scaled by 1000, one full turn over 24 entries; draw() multiplies by the orbit
     * radius and divides by 1000, so index 0 gives 40 * 1000 / 1000 = 40 pixels along +x from the
     * owner.
     */
    int[] cosTable = new int[]{
            1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966,
            -1000, -966, -866, -707, -500, -256, 0, 256, 500, 707, 866, 966
    };
    /**
     * Sine counterpart of cosTable with the same 24-step indexing; index 6 gives 1000, so a kind 5
     * particle at animTick 6 sits 40 pixels along +y from the owner.
     */
    int[] sinTable = new int[]{
            0, 256, 500, 707, 866, 966, 1000, 966, 866, 707, 500, 256, 0, -256, -500,
            -707, -866, -966, -1000, -966, -866, -707, -500, -256
    };
    static int[] frameWidths = {14, 6, 13, 32, 18, 12, 20};
    static int[] frameHeights = {32, 18, 41, 33, 42, 12, 21};

    /**
     * Counts update() calls; draw() wraps it back to 0 at a kind-specific bound and uses it to
     * pick animation frames and, for kind 5, the orbit position.
     */
    int animTick;
    /**
     * One slot per particle, sized by initParticles; it stays null for kinds with no pattern and
     * is set to null again when the effect finishes.
     */
    Particle[] particles;

    /**
     * A shared reference to a frameCache slot rather than a per-wave array, so nulling it on
     * finish leaves the cache intact; draw() reads it as four equal blocks, one per rotation.
     */
    Image[] frames;
    /**
     * Set by update() once every slot is spent; update(), draw() and drawShadows() then return at
     * once.
     */
    boolean finished;
    /**
     * Owner's facing, captured in initParticles; draw() overwrites it for kinds 4, 5 and 7, so
     * after a draw it holds the value used for the last particle drawn.
     */
    byte direction;
    int kind; // which kind of wave;

    /**
     * Supplies position, facing, level, side and attack; these are read during construction and
     * again on every update and draw.
     */
    Unit owner;
    /**
     * Provides the actor list, on-screen test, damage totals, rewards and icon drawing used by
     * update() and draw().
     */
    GameCanvas2 canvas;
    
    byte type;


    /**
     * x and y are only used by kind -1, which scatters its particles around that point; every
     * other kind places particles relative to owner.mapX and owner.mapY. owner must be non-null,
     * since spellKind is read from it here.
     */
    public EnemyWave(byte type, Unit owner, GameCanvas2 canvas, int x, int y) {
        this.type = type;
        this.owner = owner;
        this.canvas = canvas;
        finished = false;
        // Read once, so later changes to owner.spellKind do not alter this wave's pattern or
        // frames, although update() rereads owner.spellKind when damaging the player.
        this.kind = owner.spellKind;
        // Kinds 2 to 8 map to frameCache slots 0 to 6, so kind 2 uses slot 0 and kind 8 uses slot
        // 6; other kinds get no frames.
        if (this.kind >= 2 && this.kind <= 8) {
            if (frames == null)
                frames = frameCache[this.kind - 2];
        }
        // Runs last because the particle pattern depends on kind, which must already be set.
        initParticles(x, y);
    }

    // Create a particle at a random offset around the unit;
    public Particle createRandomParticle() {
        // Scatters the particle in a box around the owner: in Java nextInt() % 40 keeps the sign
        // of the drawn value, so each offset spans -39 to 39, and y is further shifted by -posY
        // and +10.
        Particle p = new Particle();
        p.x = owner.mapX + GameCanvas.random.nextInt() % 40;
        p.y = owner.mapY - owner.posY + GameCanvas.random.nextInt() % 40 + 10;
        // dx of -1, 0 or 1 gives a slight sideways drift, while dy of 5 moves it 5 pixels per
        // tick, 180 pixels over its 36-tick life.
        p.dx = GameCanvas.random.nextInt() % 2;
        p.dy = 5;
        p.accel = 0;
        p.life = 36;
        p.size = 0;
        return p;
    }

    // Create a particle at the unit's position;
    public Particle createCenterParticle() {
        // Starts on the owner with no velocity; for kind 5, draw() repositions it every frame onto
        // a circle around the owner, and its 72-tick life matches the 72-tick wrap of animTick
        // there.
        Particle p = new Particle();
        p.x = owner.mapX;
        p.y = owner.mapY;
        p.dx = 0;
        p.dy = 0;
        p.accel = 0;
        p.life = 72;
        p.size = 0;
        return p;
    }

    // Create a particle moving in the given direction;
    public Particle createDirectedParticle(int direction, int offsetX, int offsetY) {
        // speed 4 gives 8 pixels per tick on the four axis directions; integer division makes the
        // diagonals 28 / 5 = 5 per axis, and directions 9 to 16 mix 16 / 5 = 3 with 36 / 5 = 7, so
        // every move is roughly 7 to 8 pixels long.
        Particle p = new Particle();
        int speed = 4;
        int xmove = 0;
        int ymove = 0;
        int x = offsetX, y = offsetY;

        // Direction 1 moves +y, 2 moves -x, 3 moves -y and 4 moves +x; for these the offset along
        // the line of travel is zeroed so the shot starts level with the owner on that axis.
        // Several other cases mirror offsetX. A direction outside 1 to 16 leaves the particle
        // motionless at the raw offset.
        switch (direction) {
            case 1:
                xmove = 0;
                ymove = speed * 2;
                y = 0;
                break;
            case 2:
                xmove = -speed * 2;
                ymove = 0;
                x = 0;
                break;
            case 3:
                xmove = 0;
                ymove = -speed * 2;
                y = 0;
                break;
            case 4:
                xmove = speed * 2;
                ymove = 0;
                x = 0;
                break;
            case 5:
                xmove = -speed * 7 / 5;
                ymove = -speed * 7 / 5;
                x = -x;
                break;
            case 6:
                xmove = speed * 7 / 5;
                ymove = -speed * 7 / 5;
                break;
            case 7:
                xmove = -speed * 7 / 5;
                ymove = speed * 7 / 5;
                break;
            case 8:
                xmove = speed * 7 / 5;
                ymove = speed * 7 / 5;
                x = -x;
                break;
            case 9:
                xmove = -speed * 4 / 5;
                ymove = speed * 9 / 5;
                x = -x;
                break;
            case 10:
                xmove = -speed * 9 / 5;
                ymove = -speed * 4 / 5;
                break;
            case 11:
                xmove = speed * 4 / 5;
                ymove = -speed * 9 / 5;
                x = -x;
                break;
            case 12:
                xmove = speed * 9 / 5;
                ymove = speed * 4 / 5;
                break;
            case 13:
                xmove = -speed * 9 / 5;
                ymove = speed * 4 / 5;
                x = -x;
                break;
            case 14:
                xmove = -speed * 4 / 5;
                ymove = -speed * 9 / 5;
                break;
            case 15:
                xmove = speed * 9 / 5;
                ymove = -speed * 4 / 5;
                x = -x;
                break;
            case 16:
                xmove = speed * 4 / 5;
                ymove = speed * 9 / 5;
                break;
        }
        // set the speed to make the particle change per tick.
        p.x = owner.mapX + x;
        p.y = owner.mapY + y;
        p.dx = xmove;
        p.dy = ymove;
        p.accel = 0;
        // 20 ticks of life at 8 pixels per tick gives an axis shot a reach of 160 pixels.
        p.life = 20;
        p.size = 0;
        return p;
    }


    // Initialize the wave particles;
    private void initParticles(int x, int y) {
        // directions[n] is n + 1, so directions[d + k] is direction d + k + 1.
        direction = owner.direction;
        // Kind -1 is a burst at the given point: dx and dy are multiples of 200 from -1200 to
        // 1200, which update() divides by 200 to move -6 to 6 pixels per tick, with a 6-tick life
        // and a square size of 0 to 3.
        if (kind == -1) {
            particles = new Particle[10];
            for (int i = 0; i < 10; i++) {
                particles[i] = new Particle();
                particles[i].x = x + GameCanvas.random.nextInt() % 5;
                particles[i].y = y + GameCanvas.random.nextInt() % 5;
                particles[i].dx = GameCanvas.random.nextInt() % 7 * 200;
                particles[i].dy = GameCanvas.random.nextInt() % 7 * 200;
                particles[i].accel = 100;
                particles[i].life = 6;
                particles[i].size = Math.abs(GameCanvas.random.nextInt()) % 4;
            }
            return;
        } else
            switch (kind) {
                // Kinds 2 and 8 fire one shot in the owner's facing with offset (0, 10); facings 1
                // and 3 zero the y offset, so those shots start on the owner.
                case 2:
                    particles = new Particle[1];
                    particles[0] = createDirectedParticle(direction, 0, 10);
                    direction = owner.direction;
                    break;
                case 8:
                    particles = new Particle[1];
                    particles[0] = createDirectedParticle(direction, 0, 10);
                    direction = owner.direction;
                    break;
                case 3:
                    // Particle count grows with the caster's level: 2 up to level 5, 3 up to level 15,
                    // otherwise 5.
                    if (owner.level <= 5) {
                        // Two parallel shots in the owner's facing, with offsets (-5, 0) and (2,
                        // 5) before createDirectedParticle zeroes or mirrors them.
                        particles = new Particle[2];
                        particles[0] = createDirectedParticle(direction, -5, 0);
                        particles[1] = createDirectedParticle(direction, 2, 5);
                        break;
                    }
                    // Three shots fanned around the facing d: directions[d - 1] is d itself, and
                    // the other two are its neighbours among the 16 directions. For d = 1,
                    // directions[8] = 9, directions[0] = 1 and directions[15] = 16 give moves (-3,
                    // 7), (0, 8) and (3, 7).
                    if (owner.level <= 15) {
                        particles = new Particle[3];
                        if (owner.direction == 1) {
                            particles[0] = createDirectedParticle(directions[owner.direction + 7], 0, 0);
                            particles[1] = createDirectedParticle(directions[owner.direction - 1], 0, 0);
                            particles[2] = createDirectedParticle(directions[owner.direction + 14], 0, 0);

                        } else {
                            // For d = 2, indexes 9, 1 and 12 give directions 10, 2 and 13, moving
                            // (-7, -3), (-8, 0) and (-7, 3).
                            if (owner.direction <= 4) {
                                particles[0] = createDirectedParticle(directions[owner.direction + 7], 0, 0);
                                particles[1] = createDirectedParticle(directions[owner.direction - 1], 0, 0);
                                particles[2] = createDirectedParticle(directions[owner.direction + 10], 0, 0);


                            } else {
                                // For d = 5, directions 10, 5 and 14 move (-7, -3), (-5, -5) and
                                // (-3, -7).
                                if (owner.direction <= 6) {
                                    particles[0] = createDirectedParticle(directions[owner.direction + 4], 0, 0);
                                    particles[1] = createDirectedParticle(directions[owner.direction - 1], 0, 0);
                                    particles[2] = createDirectedParticle(directions[owner.direction + 8], 0, 0);

                                } else {
                                    // d = 7 fans directions 9, 7 and 13; d = 8 fans 12, 8 and 16,
                                    // each centred on the facing.
                                    if (owner.direction == 7) {
                                        particles[0] = createDirectedParticle(directions[owner.direction + 1], 0, 0);
                                        particles[1] = createDirectedParticle(directions[owner.direction - 1], 0, 0);
                                        particles[2] = createDirectedParticle(directions[owner.direction + 5], 0, 0);
                                    } else {
                                        if (owner.direction == 8) {
                                            particles[0] = createDirectedParticle(directions[owner.direction + 3], 0, 0);
                                            particles[1] = createDirectedParticle(directions[owner.direction - 1], 0, 0);
                                            particles[2] = createDirectedParticle(directions[owner.direction + 7], 0, 0);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // Five shots: the same three as the level 6 to 15 fan plus two wider ones. For
                    // d = 1 the extra indexes 6 and 7 add directions 7 and 8, moving (-5, 5) and
                    // (5, 5).
                    particles = new Particle[5];
                    if (owner.direction == 1) {
                        particles[0] = createDirectedParticle(directions[owner.direction + 7], 0, 0);
                        particles[1] = createDirectedParticle(directions[owner.direction - 1], 0, 0);
                        particles[2] = createDirectedParticle(directions[owner.direction + 14], 0, 0);
                        particles[3] = createDirectedParticle(directions[owner.direction + 5], 0, 0);
                        particles[4] = createDirectedParticle(directions[owner.direction + 6], 0, 0);
                    } else {
                        if (owner.direction <= 4) {
                            particles[0] = createDirectedParticle(directions[owner.direction + 7], 0, 0);
                            particles[1] = createDirectedParticle(directions[owner.direction - 1], 0, 0);
                            particles[2] = createDirectedParticle(directions[owner.direction + 10], 0, 0);
                            // For d = 2 the extras are directions 5 and 7, moving (-5, -5) and
                            // (-5, 5); d = 3 adds 5 and 6, and d = 4 adds 6 and 8, keeping each
                            // fan centred on the facing.
                            if (owner.direction == 2) {
                                particles[3] = createDirectedParticle(directions[owner.direction + 2], 0, 0);
                                particles[4] = createDirectedParticle(directions[owner.direction + 4], 0, 0);

                            } else {
                                if (owner.direction == 3) {
                                    particles[3] = createDirectedParticle(directions[owner.direction + 1], 0, 0);
                                    particles[4] = createDirectedParticle(directions[owner.direction + 2], 0, 0);

                                } else {
                                    if (owner.direction == 4) {
                                        particles[3] = createDirectedParticle(directions[owner.direction + 1], 0, 0);
                                        particles[4] = createDirectedParticle(directions[owner.direction + 3], 0, 0);

                                    }
                                }
                            }
                        } else {
                            // For diagonal d = 5 or 6 the extras are the axis directions d - 3 and
                            // d - 2, so d = 5 adds 2 and 3, moving (-8, 0) and (0, -8).
                            if (owner.direction <= 6) {
                                particles[0] = createDirectedParticle(directions[owner.direction + 4], 0, 0);
                                particles[1] = createDirectedParticle(directions[owner.direction - 1], 0, 0);
                                particles[2] = createDirectedParticle(directions[owner.direction + 8], 0, 0);
                                particles[3] = createDirectedParticle(directions[owner.direction - 4], 0, 0);
                                particles[4] = createDirectedParticle(directions[owner.direction - 3], 0, 0);

                            } else {
                                // d = 7 adds directions 2 and 1; d = 8 adds directions 1 and 4.
                                if (owner.direction == 7) {
                                    particles[0] = createDirectedParticle(directions[owner.direction + 1], 0, 0);
                                    particles[1] = createDirectedParticle(directions[owner.direction - 1], 0, 0);
                                    particles[2] = createDirectedParticle(directions[owner.direction + 5], 0, 0);
                                    particles[3] = createDirectedParticle(directions[owner.direction - 6], 0, 0);
                                    particles[4] = createDirectedParticle(directions[owner.direction - 7], 0, 0);

                                } else {
                                    if (owner.direction == 8) {
                                        particles[0] = createDirectedParticle(directions[owner.direction + 3], 0, 0);
                                        particles[1] = createDirectedParticle(directions[owner.direction - 1], 0, 0);
                                        particles[2] = createDirectedParticle(directions[owner.direction + 7], 0, 0);
                                        particles[3] = createDirectedParticle(directions[owner.direction - 8], 0, 0);
                                        particles[4] = createDirectedParticle(directions[owner.direction - 5], 0, 0);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Every particle comes from createRandomParticle, so the owner's facing plays no
                // part; only the count changes with level.
                case 4:
                    // Count grows with the caster's level: 3 up to level 7, 6 up to level 20, otherwise 9.
                    if (owner.level <= 7) {
                        particles = new Particle[3];
                        for (int i = 0; i < 3; i++)
                            particles[i] = createRandomParticle();
                        break;
                    }
                    if (owner.level <= 20) {
                        particles = new Particle[6];
                        for (int i = 0; i < 6; i++)
                            particles[i] = createRandomParticle();
                        break;
                    }
                    particles = new Particle[9];
                    for (int i = 0; i < 9; i++)
                        particles[i] = createRandomParticle();
                    break;
                // One orbiting particle; it has zero velocity, and draw() sets its position each
                // frame.
                case 5:
                    particles = new Particle[1];
                    particles[0] = createCenterParticle();
                    break;
                // Two parallel shots offset (-12, 12) and (12, -12); on the axis directions one
                // component is zeroed, so facing 1 gives x offsets -12 and 12 with y 0.
                case 6:
                    particles = new Particle[2];
                    particles[0] = createDirectedParticle(direction, -12, 12);
                    particles[1] = createDirectedParticle(direction, 12, -12);
                    break;
                case 7:
                    // A ring: slot i fires in direction i + 1, so each of the 16 directions is
                    // used once, and draw() orients slot i by the same directions[i].
                    particles = new Particle[16];
                    for (int i = 0; i < 16; i++) {
                        particles[i] = createDirectedParticle(directions[i], 0, 0);
                    }
                    break;
            }
    }

    /**
     * Advances each live particle by one tick. animTick rises even when particles is null, which
     * is the case for kinds without a pattern.
     */
    public void update() {
        if (finished) {
            return;
        }
        this.animTick++;
        int finishedCount = 0;
        if (particles == null) return;
        int len = particles.length;
        if (len <= 0) return;
        Particle p;
        int i;
        for (i = 0; i < len; ++i) {
            p = particles[i];
            // Null slots are skipped and are not counted as spent, so finishing needs every slot
            // to be present and at life 0 or below.
            if (p == null) continue;
            if (p.life > 0) {
                // Kind -1 moves by dx / 200 and dy / 200 with integer division, so dy 1000 moves 5
                // pixels and dy -600 moves -3; it never tests for hits.
                if (kind == -1) {
                    p.x += p.dx / 200;
                    p.y += p.dy / 200;
                    // seed is forced away from 0 so the division below cannot divide by zero; with
                    // seed 4, dy gains 100 / 4 = 25, an extra 25 / 200 of a pixel per tick.
                    int seed = (Math.abs(GameCanvas.random.nextInt()) + 1) % 20;

                    if (seed == 0) seed = 1;
                    p.dy += p.accel / seed;
                    p.life--;
                    continue;
                }
                p.x += p.dx;
                p.y += p.dy;
                p.life--;
                // When owner.side is 1 the particle tests other actors; any other side tests only
                // the player.
                if (owner.side == 1) {
                    // The scan starts at index 1, so the actor at index 0 is never tested here,
                    // and a target counts only while it is on screen and screenState is 11.
                    for (int k = 1; k < canvas.actorList.size(); k++) {
                        Unit target = (Unit) canvas.actorList.elementAt(k);
                        if (canvas.isOnScreen(target) && GameCanvas2.screenState == 11) {
                            // The test point is the particle position plus half of the first
                            // frame's size, so frames[0] must hold an image for any particle that
                            // reaches this test.
                            if (target.containsPoint(p.x + frames[0].getWidth() / 2, p.y + frames[0].getHeight() / 2)) {
                                // The roll spans 1..100, so the hit lands with probability
                                // player.hitRate percent. Damage adds maxMana / 10, so maxMana 250
                                // adds 25.
                                if ((Math.abs(GameCanvas.random.nextInt() % 100) + 1) <= GameCanvas2.player.hitRate)
                                    target.curHp -= (canvas.getTotalValue(this.kind) + GameCanvas2.player.maxMana / 10);
                                // A kind 5 particle loses 5 life per hit and keeps orbiting; a hit
                                // on every tick costs 6 life, so a fresh one lasts 72 / 6 = 12
                                // such ticks.
                                if (kind == 5)
                                    p.life -= 5;
                                else
                                    p.life = 0;
                                if (target.attack > 0) target.showHpBar();
                                if (target.curHp <= 0) canvas.grantRewards(target, target.id);
                                // Only the first matching actor is handled for each particle on
                                // each tick.
                                break;
                            }
                        }
                    }
                    // Side-1 particles skip the player test entirely.
                    continue;
                }
                // A particle over the player ends the whole update after the roll, so later
                // particles are neither moved nor aged this tick and the finish check is skipped.
                if (GameCanvas2.player.containsPoint(p.x + frames[0].getWidth() / 2, p.y + frames[0].getHeight() / 2)) {
                    // abs(nextInt() % 100) spans 0 to 99, and 81 of those values are at most 80,
                    // giving an 81 percent hit chance; on a miss the particle stays alive and can
                    // roll again next tick.
                    if (Math.abs(GameCanvas.random.nextInt() % 100) <= 80) {
                        // owner.spellKind is read live here, not the stored kind; with attack 50
                        // the player loses 10 for spellKind 1 and 25 otherwise.
                        if (owner.spellKind == 1) {
                            GameCanvas2.player.curHp -= (owner.attack / 5);
                        } else {
                            GameCanvas2.player.curHp -= (owner.attack / 2);
                        }
                        p.life = 0;
                    }
                    canvas.checkPlayerDeath();
                    return;
                }
            } else
                finishedCount++;
        }

        // On finish both arrays are dropped; for frames this only removes this wave's reference to
        // the shared frameCache slot.
        if (finishedCount >= len) {
            finished = true;
            frames = null;
            particles = null;
        }
    }

    /**
     * x and y are the screen offset added to particle positions. Kinds 0 and 1 draw nothing, kind
     * -1 draws red squares, and higher kinds pick a frame by rotation block and animTick.
     */
    public void draw(Graphics g, int x, int y) {
        if (particles == null ||
                finished) return;
        // Any exception thrown while drawing ends this call quietly, and the particles after it
        // are not drawn this frame.
        try {
            int len = particles.length;
            // fx and fy are declared outside the loop, so a value set for one particle carries
            // over to the next; only kinds 3 and 7 set them, and they do so for every particle.
            int fx = 0, fy = 0;

            for (int i = 0; i < len; ++i) {
                if (particles[i] == null) continue;
                if (particles[i].life > 0) {
                    if (kind == -1) {
                        g.setColor(GameCanvas2.COLOR_RED);
                        g.fillRect(
                                particles[i].x + x,
                                particles[i].y + y,
                                particles[i].size,
                                particles[i].size);
                        continue;
                    }
                    if (kind > 1) {
                        // Kinds 5 and 7 orient each slot by directions[i], that is direction i +
                        // 1, and kind 4 always uses 3, which gives rotation 0; the other kinds
                        // keep the facing captured at construction.
                        if (kind == 7)
                            direction = directions[i];
                        if (kind == 5)
                            direction = directions[i];
                        if (kind == 4)
                            direction = 3;
                        int rotation = 0;
                        int idx = 0;
                        // Directions 1 to 4 map to 180, 90, 0 and 270 degrees, and 9 to 12 and 13
                        // to 16 repeat that order; 5 to 8 map to 90, 0, 180 and 270.
                        switch (direction) {
                            case 1:
                                rotation = 180;
                                break;
                            case 2:
                                rotation = 90;
                                break;
                            case 3:
                                rotation = 0;
                                break;
                            case 4:
                                rotation = 270;
                                break;
                            case 5:
                                rotation = 90;
                                break;
                            case 6:
                                rotation = 0;
                                break;
                            case 7:
                                rotation = 180;
                                break;
                            case 8:
                                rotation = 270;
                                break;
                            case 9:
                                rotation = 180;
                                break;
                            case 10:
                                rotation = 90;
                                break;
                            case 11:
                                rotation = 0;
                                break;
                            case 12:
                                rotation = 270;
                                break;
                            case 13:
                                rotation = 180;
                                break;
                            case 14:
                                rotation = 90;
                                break;
                            case 15:
                                rotation = 0;
                                break;
                            case 16:
                                rotation = 270;
                                break;
                        }
                        // animTick is wrapped at frames.length and then reduced by % 2 (% 3 for
                        // kind 3, % 4 for kind 5) to pick a frame within a rotation block.
                        if (kind == 2) {
                            if (animTick >= frames.length)
                                animTick = 0;
                            idx = animTick % 2;
                        } else if (kind == 8) {
                            if (animTick >= frames.length)
                                animTick = 0;
                            idx = animTick % 2;
                        } else if (kind == 3) {
                            if (animTick >= frames.length)
                                animTick = 0;
                            idx = animTick % 3;
                            fx = 5;
                            fy = 5;
                        } else if (kind == 4) {
                            // Kind 4 ignores idx and rotation: over a 24-tick cycle it draws
                            // frames[0] for ticks 0 to 5 and 12 to 17 and frames[1] for ticks 6 to
                            // 11 and 18 to 23.
                            if (animTick >= 24)
                                animTick = 0;
                            idx = animTick;
                            if (animTick % 12 < 6)
                                canvas.drawIcon(g, frames[0], particles[i].x + x, particles[i].y + y);
                            else
                                canvas.drawIcon(g, frames[1], particles[i].x + x, particles[i].y + y);
                        } else if (kind == 5) {
                            if (animTick >= 72)
                                animTick = 0;
                            idx = animTick % 4;
                            // Places the particle on a radius-40 circle: at animTick 30, 30 % 24 =
                            // 6 gives cos 0 and sin 1000, so it sits at (mapX, mapY + 40); a
                            // 72-tick wrap makes three full turns.
                            particles[i].x = owner.mapX + 40 * cosTable[animTick % 24] / 1000;
                            particles[i].y = owner.mapY + 40 * sinTable[animTick % 24] / 1000;
                        } else if (kind == 7) {
                            if (animTick >= frames.length)
                                animTick = 0;
                            fx = 5;
                            fy = 10;
                            if (directions[i] <= 16)
                                idx = animTick % 2;
                        } else if (kind == 6) {
                            if (animTick >= frames.length)
                                animTick = 0;
                            idx = animTick % 2;
                        }

                        // frames is split into four equal blocks, one per rotation; with 8 frames,
                        // rotation 180 adds 8 / 4 * 2 = 4, so kind 2 at an odd animTick draws
                        // frames[5].
                        switch (rotation) {
                            case 0:
                                break;
                            case 90:
                                idx += frames.length / 4;
                                break;
                            case 180:
                                idx += frames.length / 4 * 2;
                                break;
                            case 270:
                                idx += frames.length / 4 * 3;
                                break;
                        }
                        if (kind != 4)
                            canvas.drawIcon(g, frames[idx], particles[i].x + x + fx, particles[i].y + y + fy);
                    }
                }

            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws one shadow per live particle, 20 pixels below its sprite position, for kinds 2, 3 and
     * 5 to 8; kind 4 and kinds outside 2 to 8 get none.
     */
    public void drawShadows(Graphics g, int x, int y) {
        if (particles == null || finished ||
                kind < 2 || kind > 8 || kind == 4) return;
        int delta = 1;
        int i = 0;
        int len = particles.length;
        for (i = 0; i < len; ++i) {
            if (particles[i] == null) continue;
            if (particles[i].life > 0) {
                // Kind 6 passes 2 as the delta argument and every other kind passes 1; shadowTypes
                // is indexed by kind directly, so it needs entries up to index 8.
                if (kind == 6)
                    delta = 2;
                App.game.drawSprite(g, GameCanvas2.mapBuffer, null, particles[i].x + x, particles[i].y + y + 20, GameCanvas2.shadowTypes[kind], delta, GameCanvas.sfxEnabled);
            }
        }
    }

    /**
     * Seven slots, one per kind 2..8, counted from kind 2. Each inner array starts at length 1 and
     * holds null.
     */
    public static Image[][] frameCache = new Image[7][1];
}
