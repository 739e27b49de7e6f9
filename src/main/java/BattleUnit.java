/*
 * Models one battlefield unit: a unit built from a type number unpacks its stats, sizes and hit
 * box from a fixed-size record in GameEngine.data, picks a resource pack and cuts its sprite
 * frames, and is then moved, animated and hit-tested frame by frame. Callers turn it with
 * setFacing or setFacingByCode, move it with moveWithin or step, and begin actions with
 * startAction. updateAction advances the action clock and fires follow-up attacks, while draw
 * advances the per-frame counters, expires timed speech and chooses a frame by drawMode and frame
 * count. draw decides whether the unit is walking by comparing its position with the one it saved
 * at the end of its previous call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Within this class facing and movement use the numbers 1 to 4, and setFacing also accepts 5 to 8
 * for diagonals. actionType uses 1 for the action that calls performAttack and 2 for the action
 * that spends magic on a projectile, as the switches in startAction and draw show.
 */
public class BattleUnit {
    /**
     * Index into frames chosen by the drawMode 1 layouts in draw; it is set back to 0 at the start
     * of every such draw call and then recomputed.
     */
    int frameIndex;

    public int maxHp;

    public int maxMagic;

    /**
     * Extra pixel shift for the chosen frame or overlay, written by layouts 6, 16 and 23 of draw;
     * drawMode 1 zeroes it and offsetY before choosing a frame.
     */
    int offsetX;

    int offsetY;

    public static final byte KIND_NONE = 0;

    public static final byte KIND_SOLO = 1;

    public static final byte SLOT_FIRST = 0;

    public static final byte SLOT_SECOND = 1;

    public static final byte DIR_UP = 0;

    public static final byte DIR_DOWN = 1;

    public static final byte DIR_LEFT = 2;

    int targetX;

    int attackTimer;

    int rangeLimit;

    /**
     * Current health, read as an unsigned 16-bit value; draw scales it against maxHitPoints to
     * size the 20-pixel health bar.
     */
    int hitPoints;

    int maxHitPoints;

    int magicPoints;

    int energy;

    int mana;

    int stamina;

    int attackPower;

    int defense;

    int hitChance;

    int tileRow;

    int moveCount;

    int spawnDelay;

    int kills;

    int respawnTimer;

    int shakeOffset;

    boolean dead;

    int lane;

    int unitType;

    int tier;

    public static final byte ROLE_MELEE = 1;

    public static final byte ROLE_RANGED = 2;

    public static final byte ROLE_MAGE = 3;

    int frameDelay;

    String spritePath;

    int spellType;

    public static final byte FRAME_A = 101;

    public static final byte FRAME_B = 102;

    boolean visible;

    boolean active;

    int team;

    /**
     * 1 while an action started by startAction is running, 0 otherwise; draw uses it with
     * frameTick to apply the push nudge only during the first frames of an action.
     */
    public int actionActive;

    public static final byte ACTION_MOVE = 1;

    /**
     * 0 when idle; startAction accepts a new action only while this is 0 and actionElapsed has
     * reached actionDuration, and updateAction sets it back to 0 when the duration runs out.
     */
    public byte actionType;

    /**
     * Grows by GameEngine.tickStep on each updateAction call, starting from 0 when an action
     * begins; it is compared with actionDuration and with exact multiples of tickStep.
     */
    int actionElapsed;

    int actionDuration;

    /**
     * True while a speech text is showing; showMessage sets it, and draw clears it through
     * hideMessage once messageTimer passes messageDuration.
     */
    private boolean hasMessage;

    int messageDuration;

    /**
     * Reset only by draw when a message expires, not by showMessage, so a message shown over one
     * still on screen inherits the time already counted.
     */
    int messageTimer;

    String[] messageLines;

    boolean ready;

    /**
     * Read from the table; layout 23 of draw overwrites it and frameHeight with the size of the
     * frame just drawn, which changes what containsPoint and the health-bar position use.
     */
    int frameWidth;

    int frameHeight;

    int sheetRowCount;

    /**
     * Frames per facing row for drawMode 0; step wraps frameCursor back to 0 when it reaches this
     * count.
     */
    int frameCount;

    /**
     * Pixels moved per step; baseMoveStep keeps a copy of the value read from the table.
     */
    int moveStep;

    int baseMoveStep;

    public boolean flipped;

    int drawMode;

    byte[] dirCodes;

    /**
     * Above 4, step and moveWithin halve the speed for directions 1 and 3 only; directions 2 and 4
     * use the full moveStep.
     */
    int slowCounter;

    String spriteSheetPath;

    String spriteAltPath;

    String iconPath;

    /**
     * Running movement totals used only by moveWithin and zeroed by reset; directions 1 and 3
     * change boundX and directions 2 and 4 change boundY, and these totals are what moveWithin
     * compares with the limits it is given.
     */
    int boundY;

    int boundX;

    /**
     * Top-left of the unit in world coordinates; draw adds the view offset to it, and hitTest and
     * containsPoint measure from it.
     */
    int positionX;

    int positionY;

    /**
     * Column within the current facing row for drawMode 0, advanced by step on even frameTick
     * values.
     */
    int frameCursor;

    /**
     * draw handles facings 1 to 4; setFacing can also store 5 to 8, which none of draw's
     * per-facing switches match.
     */
    byte facingDirection;

    /**
     * Sprite images cut from the sheet; drawMode 1 in draw picks its layout from this array's
     * length.
     */
    Image[] frames;

    Image[] altFrames;

    /**
     * Overlay images: one image for type 13 and five for type 0, drawn over or under the body
     * during attacks.
     */
    Image[] effectFrames;

    static Image[] commonFrames;

    /**
     * Shared by every unit and created by the first constructor call that finds it null; draw
     * alternates between entries 0 and 1 using frameTick % 2.
     */
    static Image[] shadowImages;

    /**
     * Incremented once per draw call; reset sets it to 200 and a successful spell of type 0 sets
     * it to 0.
     */
    int cooldownFlash;

    /**
     * Incremented once per draw call; a successful spell of type 1 sets it to 0, and draw shows
     * the shadow ring while it stays below 30 times GameEngine.ringTimers[1] and showMagicRing is
     * on.
     */
    int idleTimer;

    /**
     * Hit box offsets are relative to positionX and positionY; the constructor moves the box up 4
     * pixels and makes it 2 pixels taller than the table values.
     */
    int hitBoxX;

    int hitBoxY;

    int hitBoxWidth;

    int hitBoxHeight;

    /**
     * Copy of the adjusted hit box, filled only for unit type 0.
     */
    int savedBoxX;

    int savedBoxY;

    int savedBoxW;

    int savedBoxH;

    /**
     * Counts draw calls and is set to 0 by startAction, so the layouts that cycle on it begin an
     * attack animation from its first band of ticks.
     */
    int frameTick;

    /**
     * Position at the end of the previous draw call; any difference from the current position is
     * how draw decides the unit is walking.
     */
    int lastPositionX;

    int lastPositionY;

    int maxRange;

    int currentFrame;

    /**
     * Starts at 2000 and grows by tickStep in updateAction; draw shows the health bar only while
     * this is in 0..999.
     */
    int lifeTicks;

    /**
     * Small nudge set by setFacing and added to the drawing position for the first frames of an
     * action.
     */
    byte pushX;

    byte pushY;

    /**
     * Read cursor into GameEngine.data, advanced by readByte, readShort and readName, so the
     * constructor must read the record fields in their exact stored order.
     */
    int dataOffset;

    ResourcePack resourcePack;

    /**
     * Starts from the same defaults as the table constructor but copies only team, position, hit
     * box, moveStep and facing from other. frames, drawMode, stats and the remaining fields keep
     * their Java defaults (null, 0, false) because nothing here loads them, and reset is not
     * called.
     */
    public BattleUnit(BattleUnit other) {
        actionActive = 0;
        actionType = 0;
        dirCodes = new byte[2];
        hitChance = 70;
        energy = 100;
        mana = 100;
        stamina = 100;
        magicPoints = 100;
        maxMagic = 100;
        rangeLimit = 300;
        maxHp = 100;
        ready = true;
        dead = false;
        lifeTicks = 2000;
        this.team = other.team;
        positionX = other.positionX;
        positionY = other.positionY;
        hitBoxX = other.hitBoxX;
        hitBoxY = other.hitBoxY;
        hitBoxWidth = other.hitBoxWidth;
        hitBoxHeight = other.hitBoxHeight;
        moveStep = other.moveStep;
        facingDirection = other.facingDirection;
    }

    /**
     * Builds a unit from record number unitType in GameEngine.data, then loads its frames, creates
     * the shared shadow images on first use and calls reset. The reads below consume 44 bytes: two
     * single bytes, four shorts, five size and speed bytes, a flag byte, four hit-box bytes and
     * three 8-byte names.
     */
    public BattleUnit(int unitType, int lane) {
        actionActive = 0;
        actionType = 0;
        dirCodes = new byte[2];
        hitChance = 70;
        energy = 100;
        mana = 100;
        stamina = 100;
        magicPoints = 100;
        maxMagic = 100;
        rangeLimit = 300;
        maxHp = 100;
        ready = true;
        dead = false;
        lifeTicks = 2000;
        this.unitType = unitType;
        this.lane = lane;
        // Lands on the first byte of this type's record; bytes 0 and 1 belong to no record. If
        // unitRecordSize were 44, type 3 would start at 2 + 3 * 44 = 134.
        dataOffset = 2 + unitType * GameEngine.unitRecordSize;
        // The record's first byte is read and discarded only to advance the cursor.
        readByte();
        drawMode = readByte();
        // The four stats are unsigned big-endian shorts, so each lies in 0..65535.
        hitPoints = readShort();
        maxHitPoints = readShort();
        attackPower = readShort();
        defense = readShort();
        // These are signed Java bytes, so a stored value above 127 reads back as that value minus
        // 256.
        frameWidth = readByte();
        frameHeight = readByte();
        sheetRowCount = readByte();
        frameCount = readByte();
        moveStep = readByte();
        baseMoveStep = moveStep;
        // A flag byte of exactly 1 sets flipped; any other value leaves it false.
        if (readByte() == 1) {
            flipped = true;
        }
        hitBoxX = readByte();
        hitBoxY = readByte();
        hitBoxWidth = readByte();
        hitBoxHeight = readByte();
        // A table box at y 10 with height 30 becomes y 6 with height 32.
        hitBoxY -= 4;
        hitBoxHeight += 2;
        // Three 8-byte names follow the hit box; each comes back with a leading slash, or as null
        // when blank.
        spriteSheetPath = readName();
        spriteAltPath = readName();
        spritePath = readName();
        // Type 0 opens its own pack from /ro.pak through GameEngine.rolePack and keeps a copy of
        // its hit box; the constructor sets rolePack back to null at its end, while this unit
        // keeps the pack in resourcePack.
        if (this.unitType == 0) {
            savedBoxX = hitBoxX;
            savedBoxY = hitBoxY;
            savedBoxW = hitBoxWidth;
            savedBoxH = hitBoxHeight;
            GameEngine.rolePack = new ResourcePack("/ro.pak", true);
            resourcePack = GameEngine.rolePack;
        } else if (GameEngine.spritePack.findEntry(spriteSheetPath) >= 0) {
            resourcePack = GameEngine.spritePack;
        } else {
            resourcePack = GameEngine.commonPack;
        }
        // Type 13 loads one overlay image, which draw shows beside the body during action 1 in the
        // six-frame layout.
        if (this.unitType == 13) {
            effectFrames = new Image[1];
            effectFrames[0] = resourcePack.loadImage("/b3a.png");
        }
        if (this.unitType != 0) {
            // Other types cut their sheet into frames of frameWidth by frameHeight; the number
            // returned decides which drawMode 1 layout draw uses.
            frames = GameHolder.engine.loadFrames(resourcePack, spriteSheetPath, frameWidth, frameHeight, false, false);
        } else {
            // Type 0's sheet holds frames of differing sizes, so 23 rectangles are cut one by one;
            // an array of 23 routes this unit to the matching layout in draw, whose frame numbers
            // index this array.
            Image image = resourcePack.loadImage("/rl.png");
            frames = new Image[23];
            frames[0] = GameHolder.engine.cropImage(image, 0, 0, 29, 35);
            frames[1] = GameHolder.engine.cropImage(image, 29, 0, 30, 35);
            frames[2] = GameHolder.engine.cropImage(image, 59, 0, 31, 35);
            frames[3] = GameHolder.engine.cropImage(image, 90, 0, 30, 35);
            frames[4] = GameHolder.engine.cropImage(image, 120, 0, 30, 35);
            frames[5] = GameHolder.engine.cropImage(image, 150, 0, 30, 35);
            frames[6] = GameHolder.engine.cropImage(image, 180, 0, 23, 35);
            frames[7] = GameHolder.engine.cropImage(image, 203, 0, 23, 37);
            frames[8] = GameHolder.engine.cropImage(image, 0, 36, 29, 35);
            frames[9] = GameHolder.engine.cropImage(image, 29, 36, 28, 36);
            frames[10] = GameHolder.engine.cropImage(image, 57, 36, 38, 33);
            frames[11] = GameHolder.engine.cropImage(image, 95, 36, 26, 45);
            frames[12] = GameHolder.engine.cropImage(image, 121, 36, 24, 34);
            frames[13] = GameHolder.engine.cropImage(image, 145, 35, 21, 46);
            frames[14] = GameHolder.engine.cropImage(image, 166, 36, 36, 40);
            frames[15] = GameHolder.engine.cropImage(image, 202, 37, 25, 38);
            frames[16] = GameHolder.engine.cropImage(image, 0, 71, 17, 60);
            frames[17] = GameHolder.engine.cropImage(image, 17, 71, 43, 45);
            frames[18] = GameHolder.engine.cropImage(image, 61, 69, 26, 36);
            frames[19] = GameHolder.engine.cropImage(image, 90, 81, 34, 35);
            frames[20] = GameHolder.engine.cropImage(image, 124, 81, 36, 32);
            frames[21] = GameHolder.engine.cropImage(image, 192, 74, 37, 38);
            frames[22] = GameHolder.engine.cropImage(image, 144, 112, 48, 39);
            // Five overlay images for the type 0 attack, read as indexes 0 to 4 by the overlay
            // draws in layout 23.
            Image effectImage = resourcePack.loadImage("/g.png");
            effectFrames = new Image[5];
            effectFrames[0] = GameHolder.engine.cropImage(effectImage, 0, 0, 51, 46);
            effectFrames[1] = GameHolder.engine.cropImage(effectImage, 51, 0, 63, 51);
            effectFrames[2] = GameHolder.engine.cropImage(effectImage, 114, 0, 44, 58);
            effectFrames[3] = GameHolder.engine.cropImage(effectImage, 0, 51, 56, 66);
            effectFrames[4] = GameHolder.engine.cropImage(effectImage, 57, 51, 46, 66);
            Object unused = null;
        }
        if (shadowImages == null) {
            shadowImages = ((Display) GameHolder.engine).createShadowImages(GameEngine.commonPack.loadImage("/m1.png"), 50, 50);
        }
        // reset runs after loading, so the new unit starts at position 0,0, facing 1, active and
        // visible.
        reset();
        GameEngine.rolePack = null;
    }

    /**
     * Returns the next byte as a signed Java byte and advances the cursor by one; reading past the
     * end of GameEngine.data throws ArrayIndexOutOfBoundsException.
     */
    private byte readByte() {
        byte value = GameEngine.data[dataOffset++];
        return value;
    }

    /**
     * Combines two bytes, high first, into an unsigned value: bytes 0x01 and 0x2C give 256 + 44 =
     * 300, and 0xFF, 0xFF give 65535 rather than -1, because each byte is masked with 0xFF before
     * the shift.
     */
    private int readShort() {
        byte high = GameEngine.data[dataOffset++];
        byte low = GameEngine.data[dataOffset++];
        return (high & 0xFF) << 8 | low & 0xFF;
    }

    // Reads a fixed 8-byte name field; blank names yield null.
    private String readName() {
        Object unused = null;
        // Decodes exactly 8 bytes with the platform's default charset and trims surrounding
        // spaces, so bytes spelling ab followed by six spaces yield /ab.
        String raw = new String(GameEngine.data, dataOffset, 8);
        dataOffset += 8;
        String trimmed = raw.trim();
        if (trimmed.length() > 0) {
            return "/" + trimmed;
        }
        return null;
    }

    /**
     * Puts the unit at position 0,0 with both movement totals zeroed, facing 1, active and
     * visible, and sets idleTimer and cooldownFlash to 200.
     */
    public void reset() {
        boundX = 0;
        boundY = 0;
        positionY = 0;
        positionX = 0;
        facingDirection = 1;
        active = true;
        visible = true;
        idleTimer = 200;
        cooldownFlash = 200;
    }

    /**
     * Sets lifeTicks to 0, inside the 0..999 window where draw shows the health bar; updateAction
     * then counts it up again, so the bar hides once about 1000 units of tickStep have passed.
     */
    public void expireNow() {
        lifeTicks = 0;
    }

    /**
     * Wraps the text to two thirds of the screen width and starts the timed display; draw counts
     * messageTimer up by tickStep and hides the text once it exceeds duration, so duration 500
     * with tickStep 50 hides it on the eleventh draw call when the timer started at 0.
     */
    public void showMessage(String text, int duration) {
        messageLines = GameEngine.wrapText(text, 2 * Display.screenWidth / 3);
        messageDuration = duration;
        hasMessage = true;
    }

    public boolean isMessageShown() {
        return hasMessage;
    }

    /**
     * Clears the flag and sets GameEngine.messageState to 3; draw, not this method, clears the
     * lines and the timer, so calling it directly leaves messageTimer where it was.
     */
    public void hideMessage() {
        hasMessage = false;
        GameEngine.messageState = 3;
    }

    /**
     * Accepts a new action only when none is running and the previous one's time has run out, and
     * otherwise ignores the call. Starting resets actionElapsed and frameTick, so draw's
     * tick-based attack animations begin at their first band.
     */
    public void startAction(byte action, int duration) {
        if (actionType == 0 && actionElapsed >= actionDuration) {
            actionType = action;
            actionDuration = duration;
            actionElapsed = 0;
            actionActive = 1;
            frameTick = 0;
            switch (actionType) {
                case 1:
                    if (unitType == 0) {
                        switch (tier) {
                            case 1:
                                if (frameTick % 6 != 4) break;
                                GameHolder.engine.performAttack(this);
                                break;
                            case 2:
                                if (frameTick % 12 == 4) {
                                    GameHolder.engine.performAttack(this);
                                    break;
                                }
                                if (frameTick % 12 != 10) break;
                                GameHolder.engine.performAttack(this);
                                break;
                            case 3:
                                if (frameTick % 18 == 4) {
                                    GameHolder.engine.performAttack(this);
                                    break;
                                }
                                if (frameTick % 18 == 10) {
                                    GameHolder.engine.performAttack(this);
                                    break;
                                }
                                if (frameTick % 18 != 15) break;
                                GameHolder.engine.performAttack(this);
                                break;
                        }
                    }
                    // Every unit, type 0 included, gets this opening performAttack call when
                    // action 1 starts; updateAction adds the later ones.
                    GameHolder.engine.performAttack(this);
                    break;
                case 2:
                    // cost is the magic needed for the current spellType, and levelCost is derived
                    // from GameEngine.spellLevel; only a levelCost of 2 lets the spell launch a
                    // projectile below.
                    int cost = GameHolder.engine.calcSpellCost(spellType, 5);
                    int levelCost = GameHolder.engine.calcSpellCost(GameEngine.spellLevel, 1);
                    // A type 6 unit that is not on team 1 casts spell type 2 at no cost.
                    if (this.team != 1 && unitType == 6) {
                        cost = 0;
                        spellType = 2;
                    }
                    // With enough magic, spell 0 zeroes cooldownFlash and spell 1 zeroes
                    // idleTimer, which starts the shadow ring; both happen even when no projectile
                    // is launched.
                    if (magicPoints >= cost) {
                        if (spellType == 0) {
                            cooldownFlash = 0;
                        } else if (spellType == 1) {
                            idleTimer = 0;
                        }
                        if (this.team == 1 && GameEngine.unlockFlags[0] == 1 && (spellType != 0 || GameEngine.hero.hitPoints >= GameEngine.hero.maxHitPoints) && spellType != 1 && spellType >= 2 && spellType <= 7) {
                            // empty if block
                        }
                        // A projectile starts at the unit's position only when levelCost is 2 and,
                        // for spell 0, the hero is below full health; magic is deducted only in
                        // that case, so 100 magic and cost 30 leave 70.
                        if (levelCost == 2 && (spellType != 0 || GameEngine.hero.hitPoints < GameEngine.hero.maxHitPoints)) {
                            Object unused = null;
                            Projectile projectile = new Projectile((byte)0, this, GameHolder.engine, positionX, positionY);
                            GameEngine.projectiles.addElement(projectile);
                            magicPoints -= cost;
                        }
                        break;
                    }
                    // Without enough magic, shows a fixed message above the unit for 500 time
                    // units and leaves magicPoints unchanged.
                    showMessage("\u9b54\u6cd5\u4e0d\u8db3", 500);
                    break;
            }
        }
    }

    /**
     * Advances the action clock and lifeTicks by GameEngine.tickStep, fires the follow-up attacks
     * of action 1, and ends the running action once its duration is reached.
     */
    public void updateAction() {
        actionElapsed += GameEngine.tickStep;
        lifeTicks += GameEngine.tickStep;
        if (actionType != 0) {
            // The equality checks fire only when actionElapsed lands exactly on 5 or 10 steps,
            // which holds while tickStep stays the same during the action; with tickStep 50 and
            // duration 600 the unit attacks at 0 in startAction, then at 250 and 500, and the
            // action ends at 600.
            if (actionType == 1 && (actionElapsed == GameEngine.tickStep * 5 || actionElapsed == GameEngine.tickStep * 10)) {
                GameHolder.engine.performAttack(this);
            }
            // After the action ends, actionElapsed stays at or above actionDuration, which is the
            // condition startAction checks before accepting the next action.
            if (actionElapsed >= actionDuration) {
                actionType = 0;
                actionActive = 0;
            }
        }
    }

    /**
     * Draws the wrapped lines stacked above the unit, starting lineCount * 15 pixels above its top
     * and moving down 14 pixels per line; two lines start 30 pixels up, and the second sits 16
     * pixels above the top.
     */
    public void drawMessage(Graphics graphics) {
        if (hasMessage) {
            int lineCount = messageLines.length;
            int cameraY = positionY + GameHolder.engine.cameraY - lineCount * 15;
            graphics.setColor(0);
            for (int i = 0; i < lineCount; ++i) {
                // Each line is centred on the screen and then shifted by half the distance of the
                // unit's centre from the screen centre, so a unit 40 pixels right of centre moves
                // its text 20 pixels right.
                GameHolder.engine.drawText(graphics,
                        messageLines[i],
                        (Display.screenWidth - Display.font.stringWidth(messageLines[i])) / 2 + (GameHolder.engine.cameraX + positionX + frameWidth / 2 - Display.screenWidth / 2) / 2, cameraY + i * 14, 0, 16776960);
            }
        }
    }

    /**
     * Draws one frame at the unit's position plus viewX, viewY and advances per-frame state: it
     * expires a timed message, increments frameTick, cooldownFlash and idleTimer, and finally
     * records the position for the next call's walking check. Calling it more than once per frame
     * therefore speeds up every animation that cycles on frameTick.
     */
    public void draw(Graphics graphics, int viewX, int viewY) {
        int walkPhase = 0;
        int moving = 0;
        if (hasMessage) {
            messageTimer += GameEngine.tickStep;
            if (messageTimer > messageDuration) {
                hideMessage();
                messageLines = null;
                messageTimer = 0;
            }
        }
        ++frameTick;
        ++cooldownFlash;
        ++idleTimer;
        int drawX = positionX + viewX;
        int drawY = positionY + viewY;
        int pushOffsetX = 0;
        int pushOffsetY = 0;
        // During an action the push nudge from setFacing is added while frameTick is 1 to 5 for
        // team 1 and 1 to 2 for other teams; frameTick was already incremented, so the first draw
        // after startAction sees 1.
        if (actionActive == 1 && frameTick <= 2 && this.team != 1) {
            pushOffsetX = pushX;
            pushOffsetY = pushY;
        }
        if (actionActive == 1 && frameTick <= 5 && this.team == 1) {
            pushOffsetX = pushX;
            pushOffsetY = pushY;
        }
        // The ring alternates between the two shared images each frame; anchor 20 is Graphics.TOP
        // | Graphics.LEFT, and units facing 2 or 4 get it 3 pixels further left.
        if (GameEngine.showMagicRing && idleTimer < 30 * GameEngine.ringTimers[1]) {
            if (facingDirection == 2 || facingDirection == 4) {
                graphics.drawImage(shadowImages[frameTick % 2], drawX + pushOffsetX - 13, drawY + pushOffsetY - 12, 20);
            } else {
                graphics.drawImage(shadowImages[frameTick % 2], drawX + pushOffsetX - 10, drawY + pushOffsetY - 12, 20);
            }
        }
        // The bar is 20 pixels wide at full health and centred over a frame of frameWidth pixels:
        // with frameWidth 30 it starts 5 pixels right of drawX, and 45 of 90 hit points fill 10
        // pixels. maxHitPoints must be nonzero here or the division throws.
        if (lifeTicks >= 0 && lifeTicks < 1000) {
            graphics.setColor(16711680);
            graphics.fillRect(drawX - (20 - frameWidth) / 2, drawY - 3, hitPoints * 20 / maxHitPoints, 3);
            graphics.setColor(0);
            graphics.drawRect(drawX - (20 - frameWidth) / 2 - 1, drawY - 4, 21, 4);
        }
        // Any position change since the previous draw counts as walking; walkPhase then alternates
        // between 0 and 1 with frameTick.
        if (lastPositionX != positionX || lastPositionY != positionY) {
            walkPhase = frameTick % 2;
            moving = 1;
        }
        if (unitType == 22) {
            System.out.println(new StringBuffer().append("cf=").append(frameIndex).toString());
            System.out.println(new StringBuffer().append("act=").append(actionType).toString());
        }
        // drawMode 0 reads frames as rows of frameCount per facing; drawMode 1 picks a
        // hand-written layout from the number of frames loaded. Any other drawMode draws nothing.
        switch (drawMode) {
            case 0:
                // Facing 1 starts at frame 0 and each later facing one row further on, so facing
                // 3, frameCount 4 and cursor 2 give 2 * 4 + 2 = 10; an index past the end is
                // clamped to the last frame.
                currentFrame = (facingDirection - 1) * frameCount + frameCursor;
                if (currentFrame >= frames.length) {
                    currentFrame = frames.length - 1;
                }
                GameHolder.engine.drawFrame(graphics, frames[currentFrame], drawX + pushOffsetX, drawY + pushOffsetY);
                break;
            case 1:
                frameIndex = 0;
                int transform = 0;
                offsetX = 0;
                offsetY = 0;
                // Each case handles a sheet with that many frames; a frame count not listed here
                // draws nothing.
                switch (frames.length) {
                    // Three frames: one each for facings 1 to 3, with facing 4 reusing facing 2's
                    // frame under transform 8192.
                    case 3:
                        switch (facingDirection) {
                            case 1:
                                frameIndex = 0;
                                break;
                            case 2:
                                frameIndex = 1;
                                break;
                            case 3:
                                frameIndex = 2;
                                break;
                            case 4:
                                frameIndex = 1;
                                transform = 8192;
                                break;
                        }
                        GameHolder.engine.drawFrame(graphics, frames[frameIndex], drawX + pushOffsetX, drawY + pushOffsetY, transform);
                        break;
                    // Four frames: facings 1 and 3 toggle transform 8192 with each walk phase, and
                    // facings 2 and 4 alternate between frames 1 and 2.
                    case 4:
                        switch (facingDirection) {
                            case 1:
                                frameIndex = 0;
                                if (walkPhase == 0) {
                                    transform = 0;
                                    break;
                                }
                                transform = 8192;
                                break;
                            case 2:
                                frameIndex = 1 + walkPhase;
                                break;
                            case 3:
                                frameIndex = 3;
                                if (walkPhase == 0) {
                                    transform = 0;
                                    break;
                                }
                                transform = 8192;
                                break;
                            case 4:
                                frameIndex = 1 + walkPhase;
                                transform = 8192;
                                break;
                        }
                        GameHolder.engine.drawFrame(graphics, frames[frameIndex], drawX + pushOffsetX, drawY + pushOffsetY, transform);
                        break;
                    // Six frames: 0 to 2 per facing, and 3 to 5 for the same facings when
                    // walkPhase is 0, which includes standing still, so facing 2 standing draws
                    // frame 4.
                    case 6:
                        switch (facingDirection) {
                            case 1:
                                frameIndex = 0;
                                break;
                            case 2:
                                frameIndex = 1;
                                break;
                            case 3:
                                frameIndex = 2;
                                break;
                            case 4:
                                frameIndex = 1;
                                transform = 8192;
                                break;
                        }
                        if (walkPhase == 0) {
                            frameIndex += 3;
                        }
                        GameHolder.engine.drawFrame(graphics, frames[frameIndex], drawX + pushOffsetX, drawY + pushOffsetY, transform);
                        // During action 1, type 13 adds its overlay only when facing 2 or 4,
                        // shifted by (3, 20) or (50, 20).
                        if (unitType == 13 && actionType == 1) {
                            if (facingDirection == 2) {
                                offsetX = 3;
                                offsetY = 20;
                            } else if (facingDirection == 4) {
                                offsetX = 50;
                                offsetY = 20;
                            }
                            if (facingDirection == 3 || facingDirection == 1) break;
                            GameHolder.engine.drawFrame(graphics, effectFrames[0], drawX + pushOffsetX + offsetX, drawY + pushOffsetY + offsetY, transform);
                            break;
                        }
                        break;
                    // Nine frames in rows of three starting at 0, 3 and 6, with facing 4 drawing
                    // facing 2's row under transform 8192. Walking alternates the first two frames
                    // of a row every two ticks, standing idle or casting shows the first, and a
                    // standing attack alternates the first and third each tick.
                    case 9:
                        switch (facingDirection) {
                            case 1:
                                if (frameTick % 4 <= 1) {
                                    frameIndex = 0;
                                    break;
                                }
                                frameIndex = 1;
                                break;
                            case 2:
                                if (frameTick % 4 <= 1) {
                                    frameIndex = 3;
                                    break;
                                }
                                frameIndex = 4;
                                break;
                            case 3:
                                if (frameTick % 4 <= 1) {
                                    frameIndex = 6;
                                    break;
                                }
                                frameIndex = 7;
                                break;
                            case 4:
                                if (frameTick % 4 <= 1) {
                                    frameIndex = 3;
                                } else {
                                    frameIndex = 4;
                                }
                                transform = 8192;
                                break;
                            default:
                        }
                        if (moving == 0 && (actionType == 0 || actionType == 2)) {
                            if (facingDirection == 1) {
                                frameIndex = 0;
                            } else if (facingDirection == 2) {
                                frameIndex = 3;
                            } else if (facingDirection == 3) {
                                frameIndex = 6;
                            } else if (facingDirection == 4) {
                                frameIndex = 3;
                                transform = 8192;
                            }
                            GameHolder.engine.drawFrame(graphics, frames[frameIndex], drawX + pushOffsetX, drawY + pushOffsetY, transform);
                            break;
                        }
                        if (moving == 0 && actionType == 1) {
                            if (facingDirection == 1) {
                                if (frameTick % 2 == 0) {
                                    frameIndex = 0;
                                } else {
                                    frameIndex = 2;
                                }
                            } else if (facingDirection == 2) {
                                if (frameTick % 2 == 0) {
                                    frameIndex = 3;
                                } else {
                                    frameIndex = 5;
                                }
                            } else if (facingDirection == 3) {
                                if (frameTick % 2 == 0) {
                                    frameIndex = 6;
                                } else {
                                    frameIndex = 8;
                                }
                            } else if (facingDirection == 4) {
                                if (frameTick % 2 == 0) {
                                    frameIndex = 3;
                                } else {
                                    frameIndex = 5;
                                }
                                transform = 8192;
                            }
                            GameHolder.engine.drawFrame(graphics, frames[frameIndex], drawX + pushOffsetX, drawY + pushOffsetY, transform);
                            break;
                        }
                        if (moving != 1) break;
                        GameHolder.engine.drawFrame(graphics, frames[frameIndex], drawX + pushOffsetX, drawY + pushOffsetY, transform);
                        break;
                    // Ten frames: walk cycles of 2, 3 and 2 frames for facings 1, 2 and 3, and
                    // idle poses 7 to 9. The idle and action poses below apply only to team 1, and
                    // a standing unit of another team draws no frame in this layout.
                    case 10:
                        switch (facingDirection) {
                            case 1:
                                if (frameTick % 2 == 0) {
                                    frameIndex = 0;
                                    break;
                                }
                                frameIndex = 1;
                                break;
                            case 2:
                                if (frameTick % 3 == 0) {
                                    frameIndex = 2;
                                    break;
                                }
                                if (frameTick % 3 == 1) {
                                    frameIndex = 3;
                                    break;
                                }
                                frameIndex = 4;
                                break;
                            case 3:
                                if (frameTick % 2 == 0) {
                                    frameIndex = 5;
                                    break;
                                }
                                frameIndex = 6;
                                break;
                            case 4:
                                if (frameTick % 3 == 0) {
                                    frameIndex = 2;
                                } else if (frameTick % 3 == 1) {
                                    frameIndex = 3;
                                } else {
                                    frameIndex = 4;
                                }
                                transform = 8192;
                                break;
                        }
                        if (moving == 0 && actionType == 0 && this.team == 1) {
                            if (facingDirection == 1) {
                                frameIndex = 7;
                            } else if (facingDirection == 2) {
                                frameIndex = 8;
                            } else if (facingDirection == 3) {
                                frameIndex = 9;
                            } else if (facingDirection == 4) {
                                frameIndex = 8;
                                transform = 8192;
                            }
                            // Idle side poses are drawn 2 pixels further right.
                            if (facingDirection == 2 || facingDirection == 4) {
                                pushOffsetX += 2;
                            }
                            GameHolder.engine.drawFrame(graphics, frames[frameIndex], drawX + pushOffsetX, drawY + pushOffsetY, transform);
                            break;
                        }
                        if (moving == 0 && actionType != 0 && this.team == 1) {
                            if (facingDirection == 1) {
                                frameIndex = 1;
                            } else if (facingDirection == 3) {
                                frameIndex = 6;
                            } else if (facingDirection == 2) {
                                frameIndex = 4;
                            } else if (facingDirection == 4) {
                                frameIndex = 4;
                                transform = 8192;
                            }
                            GameHolder.engine.drawFrame(graphics, frames[frameIndex], drawX + pushOffsetX, drawY + pushOffsetY, transform);
                            break;
                        }
                        // Walking while facing 4 is drawn 10 pixels left, except frame 4, which
                        // gets 7 back for a net shift of 3.
                        if (moving != 1) break;
                        if (facingDirection == 4) {
                            pushOffsetX += -10;
                        }
                        if (facingDirection == 4 && frameIndex == 4) {
                            GameHolder.engine.drawFrame(graphics, frames[frameIndex], drawX + pushOffsetX + 7, drawY + pushOffsetY, transform);
                            break;
                        }
                        GameHolder.engine.drawFrame(graphics, frames[frameIndex], drawX + pushOffsetX, drawY + pushOffsetY, transform);
                        break;
                    // Sixteen frames: four-frame walk rows start at 0, 4 and 8, frames 12 to 14
                    // are casting poses and 15 is the idle side pose; the standing attack draws
                    // from altFrames at per-facing offsets.
                    case 16:
                        switch (facingDirection) {
                            case 1:
                                if (frameTick % 4 == 0) {
                                    frameIndex = 0;
                                    break;
                                }
                                if (frameTick % 4 == 1) {
                                    frameIndex = 1;
                                    break;
                                }
                                if (frameTick % 4 == 2) {
                                    frameIndex = 2;
                                    break;
                                }
                                if (frameTick % 4 != 3) break;
                                frameIndex = 3;
                                break;
                            case 2:
                                if (frameTick % 4 == 0) {
                                    frameIndex = 4;
                                    break;
                                }
                                if (frameTick % 4 == 1) {
                                    frameIndex = 5;
                                    break;
                                }
                                if (frameTick % 4 == 2) {
                                    frameIndex = 6;
                                    break;
                                }
                                if (frameTick % 4 != 3) break;
                                frameIndex = 7;
                                break;
                            case 3:
                                if (frameTick % 4 == 0) {
                                    frameIndex = 8;
                                    break;
                                }
                                if (frameTick % 4 == 1) {
                                    frameIndex = 9;
                                    break;
                                }
                                if (frameTick % 4 == 2) {
                                    frameIndex = 10;
                                    break;
                                }
                                if (frameTick % 4 != 3) break;
                                frameIndex = 11;
                                break;
                            case 4:
                                if (frameTick % 4 == 0) {
                                    frameIndex = 4;
                                } else if (frameTick % 4 == 1) {
                                    frameIndex = 5;
                                } else if (frameTick % 4 == 2) {
                                    frameIndex = 6;
                                } else if (frameTick % 4 == 3) {
                                    frameIndex = 7;
                                }
                                transform = 8192;
                                break;
                        }
                        if (moving == 0 && actionType == 0 && this.team == 1) {
                            if (facingDirection == 1) {
                                frameIndex = 0;
                            } else if (facingDirection == 2) {
                                frameIndex = 15;
                            } else if (facingDirection == 3) {
                                frameIndex = 8;
                            } else if (facingDirection == 4) {
                                frameIndex = 15;
                                transform = 8192;
                            }
                            GameHolder.engine.drawFrame(graphics, frames[frameIndex], drawX + pushOffsetX, drawY + pushOffsetY, transform);
                            break;
                        }
                        if (moving == 0 && actionType == 1 && this.team == 1) {
                            if (facingDirection == 1) {
                                frameIndex = 1;
                                offsetX = -14;
                                offsetY = -10;
                            } else if (facingDirection == 2) {
                                frameIndex = 5;
                                offsetX = -18;
                                offsetY = -14;
                            } else if (facingDirection == 3) {
                                frameIndex = 9;
                                offsetX = -10;
                                offsetY = -12;
                            } else if (facingDirection == 4) {
                                frameIndex = 5;
                                offsetX = -3;
                                offsetY = -14;
                                transform = 8192;
                            }
                            GameHolder.engine.drawFrame(graphics, altFrames[frameIndex], drawX + pushOffsetX + offsetX, drawY + pushOffsetY + offsetY, transform);
                            break;
                        }
                        if (moving == 0 && actionType == 2 && this.team == 1) {
                            if (facingDirection == 1) {
                                frameIndex = 12;
                            } else if (facingDirection == 2) {
                                frameIndex = 13;
                            } else if (facingDirection == 3) {
                                frameIndex = 14;
                            } else if (facingDirection == 4) {
                                frameIndex = 13;
                                transform = 8192;
                            }
                            GameHolder.engine.drawFrame(graphics, frames[frameIndex], drawX + pushOffsetX, drawY + pushOffsetY, transform);
                            break;
                        }
                        if (moving != 1) break;
                        GameHolder.engine.drawFrame(graphics, frames[frameIndex], drawX + pushOffsetX, drawY + pushOffsetY, transform);
                        break;
                    // Twenty-three frames, matching the hand-cut type 0 sheet: walk frames 4/5,
                    // 6/7 and 1/2 for facings 1, 2 and 3, idle poses 3, 6 and 0, and for a
                    // standing attack a tier-dependent sequence with extra overlays.
                    case 23:
                        switch (facingDirection) {
                            case 1:
                                if (frameTick % 4 <= 1) {
                                    frameIndex = 4;
                                    offsetX = 0;
                                    offsetY = 0;
                                    break;
                                }
                                frameIndex = 5;
                                offsetX = -1;
                                offsetY = 0;
                                break;
                            case 2:
                                if (frameTick % 4 <= 1) {
                                    frameIndex = 6;
                                    offsetX = 0;
                                    offsetY = 0;
                                    break;
                                }
                                frameIndex = 7;
                                offsetX = 0;
                                offsetY = 0;
                                break;
                            case 3:
                                if (frameTick % 4 <= 1) {
                                    frameIndex = 1;
                                    offsetX = 0;
                                    offsetY = 0;
                                    break;
                                }
                                frameIndex = 2;
                                offsetX = 1;
                                offsetY = 0;
                                break;
                            case 4:
                                if (frameTick % 4 <= 1) {
                                    frameIndex = 6;
                                    offsetX = 0;
                                    offsetY = 0;
                                } else {
                                    frameIndex = 7;
                                    offsetX = 0;
                                    offsetY = 0;
                                }
                                transform = 8192;
                                break;
                        }
                        if (moving == 0 && actionType == 0 && this.team == 1) {
                            switch (facingDirection) {
                                case 1:
                                    frameIndex = 3;
                                    break;
                                case 2:
                                    frameIndex = 6;
                                    break;
                                case 3:
                                    frameIndex = 0;
                                    break;
                                case 4:
                                    frameIndex = 6;
                                    transform = 8192;
                                    break;
                            }
                            GameHolder.engine.drawFrame(graphics, frames[frameIndex], drawX + pushOffsetX, drawY + pushOffsetY, transform);
                        } else if (moving == 0 && actionType == 1 && this.team == 1) {
                            // tier sets the length of the attack loop: 6 ticks with two poses for
                            // tier 1, 12 ticks for tier 2 and 18 for tier 3, each extending the
                            // previous sequence. For example, tier 3 facing 2 at frameTick 13
                            // gives 13 % 18 = 13, which falls in the 12 to 14 band, so frame 21 is
                            // drawn at offset (-20, -10).
                            switch (tier) {
                                case 1:
                                    switch (facingDirection) {
                                        case 1:
                                            if (frameTick % 6 <= 2) {
                                                frameIndex = 13;
                                                offsetX = 5;
                                                offsetY = -14;
                                                break;
                                            }
                                            frameIndex = 14;
                                            offsetX = 6;
                                            offsetY = 5;
                                            break;
                                        case 2:
                                            if (frameTick % 6 <= 2) {
                                                frameIndex = 18;
                                                offsetX = -2;
                                                offsetY = -3;
                                                break;
                                            }
                                            frameIndex = 19;
                                            offsetX = -14;
                                            offsetY = 2;
                                            break;
                                        case 3:
                                            if (frameTick % 6 <= 2) {
                                                frameIndex = 8;
                                                offsetX = 6;
                                                offsetY = 2;
                                                break;
                                            }
                                            frameIndex = 10;
                                            offsetX = -12;
                                            offsetY = 0;
                                            break;
                                        case 4:
                                            if (frameTick % 6 <= 2) {
                                                frameIndex = 18;
                                                offsetX = -3;
                                                offsetY = -2;
                                            } else {
                                                frameIndex = 19;
                                                offsetX = 8;
                                                offsetY = 4;
                                            }
                                            transform = 8192;
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (facingDirection) {
                                        case 1:
                                            if (frameTick % 12 <= 2) {
                                                frameIndex = 13;
                                                offsetX = 5;
                                                offsetY = -14;
                                                break;
                                            }
                                            if (frameTick % 12 <= 6) {
                                                frameIndex = 14;
                                                offsetX = 6;
                                                offsetY = 5;
                                                break;
                                            }
                                            if (frameTick % 12 <= 6) break;
                                            frameIndex = 17;
                                            offsetX = -17;
                                            offsetY = 2;
                                            break;
                                        case 2:
                                            if (frameTick % 12 <= 2) {
                                                frameIndex = 18;
                                                offsetX = -2;
                                                offsetY = -3;
                                                break;
                                            }
                                            if (frameTick % 12 <= 5) {
                                                frameIndex = 19;
                                                offsetX = -14;
                                                offsetY = 2;
                                                break;
                                            }
                                            if (frameTick % 12 <= 8) {
                                                frameIndex = 18;
                                                offsetX = -2;
                                                offsetY = -3;
                                                break;
                                            }
                                            frameIndex = 20;
                                            offsetX = -10;
                                            offsetY = 2;
                                            break;
                                        case 3:
                                            if (frameTick % 12 <= 2) {
                                                frameIndex = 8;
                                                offsetX = 6;
                                                offsetY = 2;
                                                break;
                                            }
                                            if (frameTick % 12 <= 6) {
                                                frameIndex = 10;
                                                offsetX = -12;
                                                offsetY = 0;
                                                break;
                                            }
                                            if (frameTick % 12 <= 6) break;
                                            frameIndex = 9;
                                            offsetX = 6;
                                            offsetY = 4;
                                            break;
                                        case 4:
                                            if (frameTick % 12 <= 2) {
                                                frameIndex = 18;
                                                offsetX = -3;
                                                offsetY = -2;
                                            } else if (frameTick % 12 <= 5) {
                                                frameIndex = 19;
                                                offsetX = 8;
                                                offsetY = 4;
                                            } else if (frameTick % 12 <= 8) {
                                                frameIndex = 18;
                                                offsetX = -3;
                                                offsetY = -2;
                                            } else {
                                                frameIndex = 20;
                                                offsetX = -3;
                                                offsetY = 2;
                                            }
                                            transform = 8192;
                                            break;
                                    }
                                    break;
                                case 3:
                                    switch (facingDirection) {
                                        case 1:
                                            if (frameTick % 18 <= 2) {
                                                frameIndex = 13;
                                                offsetX = 5;
                                                offsetY = -14;
                                                break;
                                            }
                                            if (frameTick % 18 <= 6) {
                                                frameIndex = 14;
                                                offsetX = 6;
                                                offsetY = 5;
                                                break;
                                            }
                                            if (frameTick % 18 <= 11) {
                                                frameIndex = 17;
                                                offsetX = -17;
                                                offsetY = 2;
                                                break;
                                            }
                                            if (frameTick % 18 <= 14) {
                                                frameIndex = 15;
                                                offsetX = 0;
                                                offsetY = -5;
                                                break;
                                            }
                                            frameIndex = 16;
                                            offsetX = 5;
                                            offsetY = 5;
                                            break;
                                        case 2:
                                            if (frameTick % 18 <= 2) {
                                                frameIndex = 18;
                                                offsetX = -2;
                                                offsetY = -3;
                                                break;
                                            }
                                            if (frameTick % 18 <= 5) {
                                                frameIndex = 19;
                                                offsetX = -14;
                                                offsetY = 2;
                                                break;
                                            }
                                            if (frameTick % 18 <= 8) {
                                                frameIndex = 18;
                                                offsetX = -2;
                                                offsetY = -3;
                                                break;
                                            }
                                            if (frameTick % 18 <= 11) {
                                                frameIndex = 20;
                                                offsetX = -10;
                                                offsetY = 2;
                                                break;
                                            }
                                            if (frameTick % 18 <= 14) {
                                                frameIndex = 21;
                                                offsetX = -20;
                                                offsetY = -10;
                                                break;
                                            }
                                            frameIndex = 22;
                                            offsetX = -40;
                                            offsetY = 0;
                                            break;
                                        case 3:
                                            if (frameTick % 18 <= 2) {
                                                frameIndex = 8;
                                                offsetX = 6;
                                                offsetY = 2;
                                                break;
                                            }
                                            if (frameTick % 18 <= 6) {
                                                frameIndex = 10;
                                                offsetX = -12;
                                                offsetY = 0;
                                                break;
                                            }
                                            if (frameTick % 18 <= 11) {
                                                frameIndex = 9;
                                                offsetX = 6;
                                                offsetY = 4;
                                                break;
                                            }
                                            if (frameTick % 18 <= 14) {
                                                frameIndex = 11;
                                                offsetX = 4;
                                                offsetY = -10;
                                                break;
                                            }
                                            frameIndex = 12;
                                            offsetX = 0;
                                            offsetY = -4;
                                            break;
                                        case 4:
                                            if (frameTick % 18 <= 2) {
                                                frameIndex = 18;
                                                offsetX = -3;
                                                offsetY = -2;
                                            } else if (frameTick % 18 <= 5) {
                                                frameIndex = 19;
                                                offsetX = 8;
                                                offsetY = 4;
                                            } else if (frameTick % 18 <= 8) {
                                                frameIndex = 18;
                                                offsetX = -3;
                                                offsetY = -2;
                                            } else if (frameTick % 18 <= 11) {
                                                frameIndex = 20;
                                                offsetX = -3;
                                                offsetY = 2;
                                            } else if (frameTick % 18 <= 14) {
                                                frameIndex = 21;
                                                offsetX = 5;
                                                offsetY = -10;
                                            } else {
                                                frameIndex = 22;
                                                offsetX = 15;
                                                offsetY = 0;
                                            }
                                            transform = 8192;
                                            break;
                                    }
                                    break;
                            }
                            // Overlays drawn before the body, for frames 9, 20 and 12, end up
                            // behind it, and those drawn after it appear in front; each is keyed
                            // on frameIndex and, where the side matters, on facing 2 versus 4.
                            if (frameIndex == 9) {
                                GameHolder.engine.drawFrame(graphics, effectFrames[0], drawX + pushOffsetX - 12, drawY + pushOffsetY - 10, 8192);
                                transform = 0;
                            }
                            if (frameIndex == 20 && facingDirection == 2) {
                                GameHolder.engine.drawFrame(graphics, effectFrames[1], drawX + pushOffsetX - 40, drawY + pushOffsetY - 18, transform);
                            }
                            if (frameIndex == 20 && facingDirection == 4) {
                                GameHolder.engine.drawFrame(graphics, effectFrames[1], drawX + pushOffsetX + 2, drawY + pushOffsetY - 18, transform);
                            }
                            if (frameIndex == 12) {
                                GameHolder.engine.drawFrame(graphics, effectFrames[4], drawX + pushOffsetX - 8, drawY + pushOffsetY - 40, transform);
                            }
                            GameHolder.engine.drawFrame(graphics, frames[frameIndex], drawX + pushOffsetX + offsetX, drawY + pushOffsetY + offsetY, transform);
                            if (frameIndex == 16) {
                                GameHolder.engine.drawFrame(graphics, effectFrames[4], drawX + pushOffsetX - 8, drawY + pushOffsetY, transform);
                            }
                            if (frameIndex == 19 && facingDirection == 2) {
                                GameHolder.engine.drawFrame(graphics, effectFrames[1], drawX + pushOffsetX - 45, drawY + pushOffsetY - 8, transform);
                            }
                            if (frameIndex == 19 && facingDirection == 4) {
                                GameHolder.engine.drawFrame(graphics, effectFrames[1], drawX + pushOffsetX + 15, drawY + pushOffsetY - 8, transform);
                            }
                            if (frameIndex == 22 && facingDirection == 2) {
                                GameHolder.engine.drawFrame(graphics, effectFrames[4], drawX + pushOffsetX - 50, drawY + pushOffsetY - 25, transform);
                            }
                            if (frameIndex == 22 && facingDirection == 4) {
                                GameHolder.engine.drawFrame(graphics, effectFrames[4], drawX + pushOffsetX + 30, drawY + pushOffsetY - 25, transform);
                            }
                            if (frameIndex == 14) {
                                GameHolder.engine.drawFrame(graphics, effectFrames[2], drawX + pushOffsetX - 6, drawY + pushOffsetY, transform);
                            }
                            if (frameIndex == 10) {
                                GameHolder.engine.drawFrame(graphics, effectFrames[0], drawX + pushOffsetX - 15, drawY + pushOffsetY - 25, transform);
                            }
                            if (frameIndex == 17) {
                                GameHolder.engine.drawFrame(graphics, effectFrames[3], drawX + pushOffsetX - 17, drawY + pushOffsetY, transform);
                            }
                        } else if (moving == 0 && actionType == 2 && this.team == 1) {
                            switch (facingDirection) {
                                case 1:
                                    frameIndex = 3;
                                    break;
                                case 2:
                                    frameIndex = 6;
                                    break;
                                case 3:
                                    frameIndex = 0;
                                    break;
                                case 4:
                                    frameIndex = 6;
                                    transform = 8192;
                                    break;
                            }
                            GameHolder.engine.drawFrame(graphics, frames[frameIndex], drawX + pushOffsetX, drawY + pushOffsetY, transform);
                        } else if (moving == 1) {
                            GameHolder.engine.drawFrame(graphics, frames[frameIndex], drawX + pushOffsetX + offsetX, drawY + pushOffsetY + offsetY, transform);
                        }
                        // In this layout the unit's size follows the frame just chosen, so
                        // containsPoint and the next health bar use it.
                        frameWidth = frames[frameIndex].getWidth();
                        frameHeight = frames[frameIndex].getHeight();
                        break;
                }
                break;
        }
        // Saved last, so the next draw can compare; moving the unit between two draw calls is what
        // brings up the walk frames.
        lastPositionX = positionX;
        lastPositionY = positionY;
    }

    /**
     * Moves one step in direction 1 to 4 only while the running total for that direction is inside
     * the given limit. The check comes before the move, so a total can end up to one step past its
     * limit: boundX 2, minBoundX 0 and speed 5 end at -3. Directions 1 and 3 update boundX and
     * positionY through step; directions 2 and 4 update boundY and positionX.
     */
    public void moveWithin(int direction, int minBoundY, int minBoundX, int maxBoundY, int maxBoundX) {
        int speed = moveStep;
        // Only directions 1 and 3 use the halved speed; integer division turns a moveStep of 5
        // into 2.
        if (slowCounter > 4) {
            speed /= 2;
        }
        switch (direction) {
            case 1:
                if (boundX > minBoundX) {
                    boundX -= speed;
                    step(direction);
                    break;
                }
                break;
            case 2:
                if (boundY < maxBoundY) {
                    boundY += moveStep;
                    step(direction);
                    break;
                }
                break;
            case 3:
                if (boundX < maxBoundX) {
                    boundX += speed;
                    step(direction);
                    break;
                }
                break;
            case 4:
                if (boundY > minBoundY) {
                    boundY -= moveStep;
                    step(direction);
                    break;
                }
                break;
        }
    }

    /**
     * Moves the position one step without checking any limit and advances the drawMode 0 column on
     * even frameTick values, wrapping at frameCount. Direction 1 decreases positionY, 3 increases
     * it, 2 increases positionX and 4 decreases it; any other value moves nothing but still
     * advances the column.
     */
    public void step(int direction) {
        if (frameTick % 2 == 0) {
            ++frameCursor;
        }
        // Checked after the increment, so the cursor stays below frameCount; with frameCount 0 or
        // 1 it is always 0.
        if (frameCursor >= frameCount) {
            frameCursor = 0;
        }
        int speed = moveStep;
        if (slowCounter > 4) {
            speed /= 2;
        }
        switch (direction) {
            case 1:
                positionY -= speed;
                break;
            case 2:
                positionX += moveStep;
                break;
            case 3:
                positionY += speed;
                break;
            case 4:
                positionX -= moveStep;
                break;
        }
    }

    /**
     * Tests a point against the hit box placed at the unit's position, edges included, and never
     * reports a hit on an inactive unit; position (100, 50), box offset (4, 6) and size 20 by 30
     * accept x 104 to 124 and y 56 to 86.
     */
    public boolean hitTest(int x, int y) {
        if (active) {
            int left = positionX + hitBoxX;
            int top = positionY + hitBoxY;
            if (x >= left && y >= top && x <= left + hitBoxWidth && y <= top + hitBoxHeight) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests against the whole frame rectangle instead of the hit box, edges included, so it spans
     * frameWidth + 1 pixels across.
     */
    public boolean containsPoint(int x, int y) {
        if (active && x >= positionX && y >= positionY && x <= positionX + frameWidth && y <= positionY + frameHeight) {
            return true;
        }
        return false;
    }

    /**
     * Sets the facing and the push nudge that draw adds at the start of an action. Facing 1 nudges
     * down, 2 left, 3 up and 4 right, by 2 pixels for team 1 and 4 for other teams; facings 5 to 8
     * get 2-pixel diagonal nudges for every team. Any other value clears the nudge but keeps the
     * old facing.
     */
    public void setFacing(int direction) {
        pushY = 0;
        pushX = 0;
        switch (direction) {
            case 1:
                facingDirection = 1;
                if (this.team == 1) {
                    pushY = 2;
                    break;
                }
                pushY = 4;
                break;
            case 2:
                facingDirection = 2;
                if (this.team == 1) {
                    pushX = -2;
                    break;
                }
                pushX = -4;
                break;
            case 3:
                facingDirection = 3;
                if (this.team == 1) {
                    pushY = -2;
                    break;
                }
                pushY = -4;
                break;
            case 4:
                facingDirection = 4;
                if (this.team == 1) {
                    pushX = 2;
                    break;
                }
                pushX = 4;
                break;
            case 5:
                facingDirection = 5;
                pushX = -2;
                pushY = -2;
                break;
            case 6:
                facingDirection = 6;
                pushX = 2;
                pushY = -2;
                break;
            case 7:
                facingDirection = 7;
                pushX = -2;
                pushY = 2;
                break;
            case 8:
                facingDirection = 8;
                pushX = 2;
                pushY = 2;
                break;
        }
    }

    /**
     * Translates a direction code into a facing: codes 1 to 4 map to facings 3, 4, 1 and 2, and
     * codes 5 to 8 map to diagonal facings 8, 7, 6 and 5 while storing the diagonal's two cardinal
     * codes in dirCodes. Codes 1 to 4 leave dirCodes holding whatever an earlier diagonal stored,
     * and an unknown code changes nothing.
     */
    public void setFacingByCode(int facingDirection) {
        switch (facingDirection) {
            case 1:
                this.setFacing(3);
                break;
            case 2:
                this.setFacing(4);
                break;
            case 3:
                this.setFacing(1);
                break;
            case 4:
                this.setFacing(2);
                break;
            case 5:
                this.setFacing(8);
                dirCodes[0] = 1;
                dirCodes[1] = 4;
                break;
            case 6:
                this.setFacing(7);
                dirCodes[0] = 1;
                dirCodes[1] = 2;
                break;
            case 7:
                this.setFacing(6);
                dirCodes[0] = 3;
                dirCodes[1] = 4;
                break;
            case 8:
                this.setFacing(5);
                dirCodes[0] = 3;
                dirCodes[1] = 2;
        }
    }
}
