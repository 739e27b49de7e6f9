/*
 * Holds the stats, timers and drawing state of one unit on the map. The constructor reads the
 * unit's record from the shared GameCanvas2.spriteData buffer through readByte, readShort and
 * readName, which all advance dataPos, and then loads its frames. startAction starts an action
 * only when the unit is idle. update advances the action clock in ms, ends the action when its
 * time is up and lands extra attack hits on the way. draw advances tick-based timers, expires
 * messages, draws the optional shadow overlay and the health bar, and picks a frame from drawMode
 * and frames.length. It saves the map position at the end so the next call can tell whether the
 * unit moved. setDirection, moveWithinBounds and moveOneStep change facing and position between
 * draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Unit {
	boolean needsLevelScaling = true;
	/**是否显示提示文字*/
	private boolean messageShowing;
	/**提示显示总时间*/
	int messageTime;
	/**提示已显示时间*/
	int messageElapsed;
	/**
	 * Wrapped lines from showMessage. draw sets this to null when the message expires.
	 */
	String[] messageLines;
	/**最大怒值*/
	public int maxRage = 100;
	/**怒值*/
	public int rage = 100;
	/**绘制偏移x*/
	int offsetX = 0;
	/**绘制偏移y*/
	int offsetY = 0;
	int level;
	int exp;
	int gold = 300;
	/**当前血量*/
	int curHp;
	/**最大血量*/
	int maxHp;
	/**魔法值*/
	int mana = 100;
	/**最大魔法值*/
	int maxMana = 100;
	int stamina = 100;
	int maxStamina = 100;
	/**攻击*/
	int attack;
	/**防御*/
	int defense;
	int hitRate = 70;
	int attrPoints;
	/**技能点*/
	int skillPoints;
	int strength;
	int agility;
	int vitality;
	/**能量*/
	int energy;
	boolean visible = false;
	int id;
	int classId;
	int facing;
	/**
	 * Third name field of the record, or null when that field is blank.
	 */
	String deathScript;
	/**
	 * Kind 0 restarts blinkTimer and kind 1 restarts hideTimer when a spell starts. startAction
	 * forces it to 2 for any unit whose side is not 1.
	 */
	int spellKind;
	boolean active;
	boolean onScreen;
	/**
	 * Side 1 gets the longer start shift and smaller shifts in setDirection. In the 10, 16 and 23
	 * frame layouts, only side 1 has still poses.
	 */
	int side;

	/**
	 * Copies only side, map position, hit box, speed and direction. Every other field keeps its
	 * declared default, including frames and maxHp.
	 */
	public Unit(Unit other) {
		side = other.side;
		mapX = other.mapX;
		mapY = other.mapY;
		hitBoxX = other.hitBoxX;
		hitBoxY = other.hitBoxY;
		hitBoxW = other.hitBoxW;
		hitBoxH = other.hitBoxH;
		speed = other.speed;
		direction = other.direction;
	}

	/** AI动作状态常量字节型 */
	/** 攻击类型行为标记记录 */
	public static final byte ACTION_ATTACK = 1;
	/** hit类型行为标记记录 */
	public static final byte ANIM_HIT = 101;
	/** 死亡类型行为标记记录 */
	public static final byte ANIM_DEATH = 102;
	/** 状态无标记记录 */
	public static final byte STATE_NONE = 0;
	/** 移动类型行为标记记录 */
	public static final byte STATE_MOVE = 1;
	/** Enemy 面向上*/
	public static final byte DIR_UP = 0;
	/** Enemy 面向下*/
	public static final byte DIR_DOWN = 1;
	/**
	 * 怪物的种类字符型 普通怪
	 */
	public static final byte KIND_NORMAL = 0;
	/**
	 * 怪物的种类字符型 精英怪
	 */
	public static final byte KIND_ELITE = 1;
	/**
	 * 怪物的种类字符型 boss怪
	 */
	public static final byte KIND_BOSS = 2;
	/**
	 * Picks the attack cycle in the 23-frame layout: TIER_ONE, TIER_TWO and TIER_THREE give 6, 12
	 * and 18 tick cycles. Any other value keeps the walk frame.
	 */
	public int tier;
	/** 普携带子弹级别为1 */
	public static final byte TIER_ONE = 1;
	/** 普携带子弹级别为2 */
	public static final byte TIER_TWO = 2;
	/** 普携带子弹级别为3 */
	public static final byte TIER_THREE = 3;
	/**
	 * Set to 1 by startAction and back to 0 by update when the action ends. While it is 1, draw
	 * applies shiftX/shiftY for the first few ticks.
	 */
	public int busy = 0;
	/**
	 * STATE_NONE, ACTION_ATTACK or 2. draw and startAction treat 2 as the spell action.
	 */
	public byte currentAction = Unit.STATE_NONE;
	/** 当前动作所消耗的时间ms */
	int actionTimer;
	/**
	 * Length of the current action in the same ms units as GameCanvas2.frameDelay, compared
	 * against actionTimer.
	 */
	int actionDuration;
	int width;
	int height;
	/** 怪物的宽度尺寸和图片实际值X坐标差 */
	int padX;
	/** 每方向帧数 */
	int frameCount;
	/** 移动速度 */
	int speed;
	/** 移动基本速度 */
	int baseSpeed;
	public boolean flagged;
	/**
	 * Record value that draw switches on: 0 indexes frames by direction and frameCount, and 1
	 * chooses a layout by the number of frames.
	 */
	int drawMode;
	/**
	 * Pair of cardinal directions stored by the diagonal cases of setDirectionPreset.
	 */
	byte[] pattern = new byte[2];
	/** 移动方向，大于4为斜向 */
	int moveDirection;
	String spriteFile;
	String talkScript;
	String soundPath;
	/**
	 * Logical position that moveWithinBounds checks against its bounds. mapX/mapY carry the
	 * position used for drawing and hit tests.
	 */
	int posX;
	int posY;
	int mapX;
	int mapY;
	/**
	 * Walk frame within one direction, used only by drawMode 0 and advanced by moveOneStep.
	 */
	int animFrame;
	/**
	 * draw handles values 1 to 4. setDirection can also store 5 to 8.
	 */
	byte direction;
	Image[] frames;
	Image[] altFrames;
	static Image[] sharedFrames;
	/**
	 * Static, so the 50x50 overlay cells load once and all units share them.
	 */
	static Image[] shadowFrames;
	/**
	 * blinkTimer and hideTimer count draw calls, not milliseconds.
	 */
	int blinkTimer;
	int hideTimer;
	int hitBoxX;
	int hitBoxY;
	int hitBoxW;
	int hitBoxH;
	/**
	 * baseX to baseH keep a copy of the adjusted hit box, filled only for class 0.
	 */
	int baseX;
	int baseY;
	int baseW;
	int baseH;
	int tick;
	/**
	 * Map position seen at the end of the previous draw, used to detect movement.
	 */
	int prevMapX;
	int prevMapY;
	int xpValue;
	/**
	 * Milliseconds since showHpBar. Starting at 2000 keeps the bar hidden until it is called.
	 */
	int hpBarTimer = 2000;
	/** 方向偏移X */
	byte shiftX;
	/** 方向偏移Y */
	byte shiftY;
	/** 读文件时的位置 */
	int dataPos;
	/**
	 * Loader the frames came from. For class 0 it keeps the /ro.pak loader after the constructor
	 * clears GameCanvas2.roLoader.
	 */
	ResourceLoader pakFile;
	/**
	 * frameIndex and frame are per-draw working values kept in fields.
	 */
	int frameIndex;
	int frame;

	/**
	 * Returns the signed byte at dataPos and moves past it, so stored values above 127 read as
	 * negative.
	 */
	private byte readByte() {
		byte val = GameCanvas2.spriteData[dataPos];
		++dataPos;
		return val;
	}

	/**
	 * Reads an unsigned big-endian 16-bit value in the range 0 to 65535. For example, hi 0x01 and
	 * lo 0x2C give 256 + 44 = 300.
	 */
	private int readShort() {
		byte hi = GameCanvas2.spriteData[dataPos];
		++dataPos;
		byte lo = GameCanvas2.spriteData[dataPos];
		++dataPos;
		return (hi & 0xFF) << 8 | (lo & 0xFF);
	}

	/**
	 * Reads a fixed 8-byte name in the platform default charset and trims the padding. Returns "/"
	 * + name, or null when the field is blank. It always consumes 8 bytes, so later reads stay
	 * aligned.
	 */
	private String readName() {
		String name = new String(GameCanvas2.spriteData,dataPos,8);
		dataPos += 8;
		name = name.trim();
		if (name.length() > 0)
			return new StringBuffer().append("/").append(name).
					toString();
		else
			return null;
	}

	public Unit(int classId, int id) {
		this.classId = classId;
		this.id = id;
		// Records start after a 2-byte header and are recordSize bytes each, indexed by class id.
		// For example, recordSize 40 and classId 3 start at offset 122. The reads below must stay
		// in file order.
		dataPos = 2 + classId * GameCanvas2.recordSize;
		// The first byte of the record is unused here, but it must still be read to keep the later
		// offsets right.
		readByte();
		drawMode = readByte();
		// draw divides by maxHp while the health bar shows, so the bar needs a non-zero maxHp.
		curHp = readShort();	//血量
		maxHp = readShort();
		attack = readShort();	//攻击
		defense = readShort();
		// Single signed bytes. For non-zero classes they are also the cell size passed to
		// loadFrames.
		width = readByte();		//宽
		height = readByte();	//长
		padX = readByte();
		frameCount = readByte();//帧数
		speed = readByte();		//移动速度
		// baseSpeed keeps the loaded speed, so speed can change while the record value stays
		// known.
		baseSpeed = speed;
		// Only a stored value of exactly 1 sets flagged. Otherwise it keeps its default of false.
		if (readByte() == 1)
			flagged = true;
		// Hit box offsets and size relative to mapX/mapY, as used by isInHitBox.
		hitBoxX = readByte();
		hitBoxY = readByte();
		hitBoxW = readByte();
		hitBoxH = readByte();
		// Raises the box 4 px and makes it 2 px taller. For example, a stored y of 10 and height
		// of 20 become 6 and 22.
		hitBoxY -= 4;
		hitBoxH += 2;
		spriteFile = readName();//图片路径
		talkScript = readName();
		deathScript = readName();	//死亡脚本
		// Class 0 opens /ro.pak as the shared roLoader. The last line of the constructor clears
		// roLoader, leaving pakFile as the reference to it.
		if (classId == 0) {
			baseX = hitBoxX;
			baseY = hitBoxY;
			baseW = hitBoxW;
			baseH = hitBoxH;
			GameCanvas2.roLoader = new ResourceLoader("/ro.pak", true);
			pakFile = GameCanvas2.roLoader;
		}
		else if (GameCanvas2.mainLoader.indexOf(spriteFile) >= 0) {
			pakFile = GameCanvas2.mainLoader;
		}else{
			pakFile = GameCanvas2.imageLoader;
		}
		if (classId != 0) {
			// Splits the sprite into width x height cells, so frames.length depends on the sheet
			// size. draw's drawMode 1 layout depends on that length.
			frames = App.game.loadFrames(pakFile, spriteFile,width, height, false, false);
		}
		else {
			Image gameSprite = pakFile.loadImage("/rl.png");
			// Class 0 frames are cut from one sheet at fixed rectangles. The 23-frame layout of
			// draw indexes up to frame 22, so the array needs exactly 23 slots.
			frames = new Image[23];
			frames[0] = App.game.cropImage(gameSprite, 0, 0, 29, 35);
			frames[1] = App.game.cropImage(gameSprite, 29, 0, 30, 35);
			frames[2] = App.game.cropImage(gameSprite, 59, 0, 31, 35);
			frames[3] = App.game.cropImage(gameSprite, 90, 0, 30, 35);
			frames[4] = App.game.cropImage(gameSprite, 120, 0, 30, 35);
			frames[5] = App.game.cropImage(gameSprite, 150, 0, 30, 35);
			frames[6] = App.game.cropImage(gameSprite, 180, 0, 23, 35);
			frames[7] = App.game.cropImage(gameSprite, 203, 0, 23, 37);
			frames[8] = App.game.cropImage(gameSprite, 0, 36, 29, 35);
			frames[9] = App.game.cropImage(gameSprite, 29, 36, 28, 36);
			frames[10] = App.game.cropImage(gameSprite, 57, 36, 38, 33);
			frames[11] = App.game.cropImage(gameSprite, 95, 36, 26, 45);
			frames[12] = App.game.cropImage(gameSprite, 121, 36, 24, 34);
			frames[13] = App.game.cropImage(gameSprite, 145, 35, 21, 46);
			frames[14] = App.game.cropImage(gameSprite, 166, 36, 36, 40);
			frames[15] = App.game.cropImage(gameSprite, 202, 37, 25, 38);
			frames[16] = App.game.cropImage(gameSprite, 0, 71, 17, 60);
			frames[17] = App.game.cropImage(gameSprite, 17, 71, 43, 45);
			frames[18] = App.game.cropImage(gameSprite, 61, 69, 26, 36);
			frames[19] = App.game.cropImage(gameSprite, 90, 81, 34, 35);
			frames[20] = App.game.cropImage(gameSprite, 124, 81, 36, 32);
			frames[21] = App.game.cropImage(gameSprite, 192, 74, 37, 38);
			frames[22] = App.game.cropImage(gameSprite, 144, 112, 48, 39);
			// Drops the only reference to the full sheet and requests a collection, so only the
			// cropped frames stay in memory.
			gameSprite = null;
			System.gc();
		}
		// The first Unit built loads the shared overlay. Later units reuse it.
		if (shadowFrames == null)
			shadowFrames = App.game.splitImage(GameCanvas2.imageLoader.loadImage("/m1.png"),
														 50, 50);
		// reset runs after loading and zeroes the position fields. roLoader is cleared for every
		// class, not only class 0.
		reset(); GameCanvas2.roLoader = null;
	}

	/**
	 * Starting blinkTimer and hideTimer at 200 keeps draw's overlay off unless 30 * spellLevels[1]
	 * is above 200.
	 */
	public void reset() {
		posX = posY = 0;
		mapY = mapX = 0;
		direction = 1;
		onScreen = active = true;
		hideTimer = blinkTimer = 200;
	}

	public void showHpBar() {
		// Zero starts the 1000 ms window that draw checks. update then adds frameDelay each frame.
		hpBarTimer = 0;
	}

	public void showMessage(String msg, int time) {
		// Wraps the text to two thirds of the screen width. draw counts messageElapsed against
		// time and hides the message once it is exceeded.
		messageLines = GameCanvas2.wrapText2(msg, 2 * GameCanvas.screenWidth / 3);
		messageTime = time;
		messageShowing = true;
	}

	public boolean isMessageShowing() {
		return messageShowing;
	}

	public void hideMessage() {
		messageShowing = false;
		// Every call also switches the global game state to 3, including the automatic expiry in
		// draw.
		GameCanvas2.gameState = 3;
	}

	/**
	 * 开始一个动作,只有在空闲且上一个动作时间已到时才生效
	 *
	 * @param action 调用的行动ai
	 * @param dur    行动所需要的时间
	 */
	public void startAction(byte action, int dur) {
		// The call is ignored unless the unit is idle and the previous action's time is used up.
		// No error is reported.
		if (currentAction == STATE_NONE && actionTimer >= actionDuration) {
			currentAction = action;
			actionDuration = dur;
			actionTimer = 0;
			// Resetting tick restarts the short start shift in draw, which lasts 2 ticks for most
			// units and 5 for side 1.
			busy = 1;
			tick = 0;
			switch (currentAction) {
				case ACTION_ATTACK:
				if (classId == 0) {
					switch (tier) {
						case TIER_ONE:
						if (tick % 6 == 4)
							App.game.attackTarget(this);
							break;

						case TIER_TWO:
						if (tick % 12 == 4)
							App.game.attackTarget(this);
						else if (tick % 12 == 10)
							App.game.attackTarget(this);
							break;

						case TIER_THREE:
						if (tick % 18 == 4)
							App.game.attackTarget(this);
						else if (tick % 18 == 10)
							App.game.attackTarget(this);
						else if (tick % 18 == 15)
							App.game.attackTarget(this);
							break;
					}
				}
					// Each attack start hits once right away. update adds hits at five and ten
					// frames.
					App.game.attackTarget(this);
					break;

				case 2:
				// Mana cost comes from column 5 of this unit's spell kind. The spell type comes
				// from column 1 of the saved spell kind.
				int manaCost = App.game.getSkillStat(spellKind, 5);
				int spellType = App.game.getSkillStat(GameCanvas2.savedSpellKind, 1);
				// A unit whose side is not 1 casts for free as kind 2 whichever branch runs.
				if (side != 1)
					if (classId == 6) {
					manaCost = 0;
					spellKind = 2;
					}
					else {
					manaCost = 0;
					spellKind = 2;
					}
				// With too little mana the shown text appears for 500 ms and nothing is cast. The
				// action itself has already started and runs its full duration.
				if (mana < manaCost) {
					showMessage("\u9b54\u6CD5\u4E0D\u8DB3", 500);
					break;
				}
				// Kind 0 restarts blinkTimer and kind 1 restarts hideTimer. With autoPlay on, draw
				// shows the shadow overlay while hideTimer < 30 * spellLevels[1].
				if (spellKind == 0)
					blinkTimer = 0;
				else if (spellKind == 1)
					hideTimer = 0;
				if (
				side == 1 && GameCanvas2.storage[0] == 1 && (spellKind != 0 || GameCanvas2.player.curHp >= GameCanvas2.player.maxHp) && spellKind != 1 && spellKind >= 2 && spellKind <= 7);
				// Only spell type 2 spawns a wave effect, and kind 0 only does so while the player
				// is below max hp. Mana drops by the cost after that: 30 mana and a cost of 20
				// leave 10.
				if (spellType == 2 &&
					(spellKind != 0 || GameCanvas2.player.curHp < GameCanvas2.player.maxHp)){
					EnemyWave waveEffect = new EnemyWave((byte)0, this, App.game,
								mapX, mapY);
					GameCanvas2.effectList.addElement(waveEffect);
					mana -= manaCost;
				}
				break;
			}
		}
	}

	public void update() {
		// Timers advance in ms per frame. hpBarTimer starts at 2000, so the health bar stays hidden
		// until showHpBar resets it. After that the bar shows for 1000 ms.
		actionTimer += GameCanvas2.frameDelay;
		hpBarTimer += GameCanvas2.frameDelay;
		if (currentAction != STATE_NONE) {
			// An attack lands again five and ten frames into its action.
			if (currentAction == ACTION_ATTACK && (
			actionTimer == GameCanvas2.frameDelay * 5 || actionTimer == GameCanvas2.frameDelay * 10)) {
				App.game.attackTarget(this);
			}
			// Once the duration is reached the unit is idle and no longer busy, and startAction
			// will accept a new action.
			if (actionTimer >= actionDuration) {
				currentAction = STATE_NONE;
				busy = 0;
			}
		}
	}

	/**绘制头顶的提示文字*/
	public void drawMessage(Graphics g) {
		if (messageShowing) {
			int lines = messageLines.length;
			// Stacks the lines upward from the unit's top edge, reserving 15 px per line and
			// spacing them 14 px apart.
			int textY = mapY + App.game.cameraY - (lines * 15);
			g.setColor(GameCanvas2.COLOR_BLACK);
			for (int i = 0; i < lines; i++) {
				String text = messageLines[i];
				// Centers each line on the screen, then moves it by half the unit's distance from
				// screen centre. With a 240 px screen and the unit centred at 160, lines move 20
				// px right.
				int textX = (GameCanvas.screenWidth - GameCanvas.smallFont.stringWidth(text)) / 2 + (App.game.cameraX + mapX + width / 2 - GameCanvas.screenWidth / 2) / 2;
				App.game.drawOutlinedText(g, text, textX, textY + (i * 14),
				0, 0xffff00);
			}
		}
	}

	public void draw(Graphics g, int cameraX, int cameraY) {
		boolean moving = false;
		int frameIdx = 0;
		// Messages expire here, so their timing advances only while draw is being called.
		if (messageShowing) {
			messageElapsed += GameCanvas2.frameDelay;
			if (messageElapsed > messageTime) {
				hideMessage();
				messageLines = null;
				messageElapsed = 0;
			}
		}
		// These counters advance once per draw call and drive animation, overlay timing and the
		// attack cycles.
		++tick;
		++blinkTimer;
		++hideTimer;
		// Screen position: map position plus the camera offset passed in.
		int px = mapX + cameraX;
		int py = mapY + cameraY;
		byte tx = 0;
		byte ty = 0;
		//动作开始时的短暂位移
		if (busy == 1 && tick <= 2 && side != 1) {
			tx = shiftX;
			ty = shiftY;
		}
		// Side 1 keeps the start shift for five ticks, other units for two.
		if (busy == 1 && tick <= 5 && side == 1) {
			tx = shiftX;
			ty = shiftY;
		}
		// The overlay alternates between its two cells each tick. Facings 2 and 4 draw it 3 px
		// further left.
		if (
		GameCanvas2.autoPlay && hideTimer < 30 * GameCanvas2.spellLevels[1])
			if (direction != 2 && direction != 4)
				g.drawImage(shadowFrames[tick % 2], px + tx - 10, py + ty - 12, GameCanvas.anchorTopLeft);
			else
				g.drawImage(shadowFrames[tick % 2], px + tx - 13, py + ty - 12, GameCanvas.anchorTopLeft);
		//血条
		if (hpBarTimer >= 0 && hpBarTimer < 1000) {
			g.setColor(GameCanvas2.COLOR_RED);
			// Scales curHp to a 20 px bar centred over the sprite width. For example, 30 of 120 hp
			// gives 5 px.
			g.fillRect(px - (20 - width) / 2, py - 3, (curHp * 20) / maxHp, 3);
			g.setColor(GameCanvas2.COLOR_BLACK);
			g.drawRect(px - (20 - width) / 2 - 1, py - 4, 21, 4);
		}
		// Movement means a change since the last draw. While moving, frameIdx alternates 0 and 1.
		// When still it stays 0.
		if (prevMapX != mapX || prevMapY != mapY) {
			frameIdx = tick % 2;
			moving = true;
		}
		switch (drawMode) {
			//按方向和帧数取图
			case 0:
			// Frames are grouped by direction in blocks of frameCount. Direction 2 with frameCount
			// 3 and animFrame 1 gives 4. Indexes past the end clamp to the last frame.
			frameIndex = (direction - 1) * frameCount + animFrame;
			if (frameIndex >= frames.length)
				frameIndex = frames.length - 1;
			App.game.drawIcon(g, frames[frameIndex], px + tx, py + ty);
			break;
			//按图片数量分别处理
			case 1:
			// Frame, flip and offsets are reset on each call, so no pose carries over from the
			// previous draw.
			frame = 0;
			int flip = 0;
			offsetX = 0;
			offsetY = 0;
			// The layout depends on how many frames the sheet holds. Direction 4 reuses the
			// direction 2 images, with flip FLIP_HORIZONTAL passed to drawRotated.
			switch (frames.length) {
				case 3:
				switch (direction) {
					case 1: // '\001'
					frame = 0;
					break;

					case 2: // '\002'
					frame = 1;
					break;

					case 3: // '\003'
					frame = 2;
					break;

					case 4: // '\004'
					frame = 1;
					flip = GameCanvas2.FLIP_HORIZONTAL;
					break;
				}
				App.game.drawRotated(g, frames[frame], px + tx, py + ty,flip);
				break;
				// Four frames: facings 1 and 3 mirror on alternate moving frames, and the side
				// facings use frames 1 and 2.
				case 4:
				switch (direction) {
					case 1: // '\001'
					frame = 0;
					if (frameIdx == 0)
						flip = 0;
					else
						flip = GameCanvas2.FLIP_HORIZONTAL;
					break;

					case 2: // '\002'
					frame = 1 + frameIdx;
					break;

					case 3: // '\003'
					frame = 3;
					if (frameIdx == 0)
						flip = 0;
					else
						flip = GameCanvas2.FLIP_HORIZONTAL;
					break;

					case 4: // '\004'
					frame = 1 + frameIdx;
					flip = GameCanvas2.FLIP_HORIZONTAL;
					break;
				}
				App.game.drawRotated(g, frames[frame], px + tx, py + ty,
				flip);
				break;
				// Six frames: a still unit always uses the second set of three, and a moving one
				// alternates between the two sets.
				case 6:
				switch (direction) {
					case 1: // '\001'
					frame = 0;
					break;

					case 2: // '\002'
					frame = 1;
					break;

					case 3: // '\003'
					frame = 2;
					break;

					case 4: // '\004'
					frame = 1;
					flip = GameCanvas2.FLIP_HORIZONTAL;
					break;
				}
				if (frameIdx == 0) {
					frame += 3;
				}
				App.game.drawRotated(g, frames[frame], px + tx, py + ty,
				flip);
				if (classId == 13 && currentAction == ACTION_ATTACK) {
					if (direction == 2) {
						offsetX = 3;
						offsetY = 20;
					}
					else if (direction == 4) {
						offsetX = 50;
						offsetY = 20;
					}
					if (
					direction != 3 && direction != 1);
				}
				break;
				// Nine frames: walking switches within each facing's pair every two ticks.
				// Standing still shows the first frame of the group, and a still attack alternates
				// it with the third frame.
				case 9:
				switch (direction) {
					case 1: // '\001'
					if (tick % 4 <= 1)
						frame = 0;
					else
						frame = 1;
					break;

					case 2: // '\002'
					if (tick % 4 <= 1)
						frame = 3;
					else
						frame = 4;
					break;

					case 3: // '\003'
					if (tick % 4 <= 1)
						frame = 6;
					else
						frame = 7;
					break;

					case 4: // '\004'
					if (tick % 4 <= 1)
						frame = 3;
					else
						frame = 4;
					flip = GameCanvas2.FLIP_HORIZONTAL;
					break;
				}
				if (
				!moving && (currentAction == STATE_NONE || currentAction == 2)) {
					if (direction == 1)
						frame = 0;
					else if (direction == 2)
						frame = 3;
					else if (direction == 3)
						frame = 6;
					else if (direction == 4) {
						frame = 3;
						flip = GameCanvas2.FLIP_HORIZONTAL;
					}
					App.game.drawRotated(g, frames[frame], px + tx, py + ty,
					flip);
					break;
				}
				if (
				!moving && currentAction == ACTION_ATTACK) {
					if (direction == 1) {
						if (tick % 2 == 0)
							frame = 0;
						else
							frame = 2;
					}
					else if (direction == 2) {
						if (tick % 2 == 0)
							frame = 3;
						else
							frame = 5;
					}
					else if (direction == 3) {
						if (tick % 2 == 0)
							frame = 6;
						else
							frame = 8;
					}
					else if (direction == 4) {
						if (tick % 2 == 0)
							frame = 3;
						else
							frame = 5;
						flip = GameCanvas2.FLIP_HORIZONTAL;
					}
					App.game.drawRotated(g, frames[frame], px + tx, py + ty,
					flip);
				}
				else if (
				moving) {
					App.game.drawRotated(g, frames[frame], px + tx, py + ty,
					flip);
				}
				break;
				// Ten frames: still poses 7 to 9 exist only for side 1. Units on other sides draw
				// here only while moving.
				case 10:
				switch (direction) {
					case 1: // '\001'
					if (tick % 2 == 0)
						frame = 0;
					else
						frame = 1;
					break;

					case 2: // '\002'
					if (tick % 3 == 0)
						frame = 2;
					else if (tick % 3 == 1)
						frame = 3;
					else
						frame = 4;
					break;

					case 3: // '\003'
					if (tick % 2 == 0)
						frame = 5;
					else
						frame = 6;
					break;

					case 4: // '\004'
					if (tick % 3 == 0)
						frame = 2;
					else if (tick % 3 == 1)
						frame = 3;
					else
						frame = 4;
					flip = GameCanvas2.FLIP_HORIZONTAL;
					break;
				}
				if (
				!moving && currentAction == STATE_NONE && side == 1) {
					if (direction == 1)
						frame = 7;
					else if (direction == 2)
						frame = 8;
					else if (direction == 3)
						frame = 9;
					else if (direction == 4) {
						frame = 8;
						flip = GameCanvas2.FLIP_HORIZONTAL;
					}
					if (direction == 2 || direction == 4)
						tx += 2;
					App.game.drawRotated(g, frames[frame], px + tx, py + ty,
					flip);
					break;
				}
				if (
				!moving && currentAction != STATE_NONE && side == 1) {
					if (direction == 1)
						frame = 1;
					else if (direction == 3)
						frame = 6;
					else if (direction == 2)
						frame = 4;
					else if (direction == 4) {
						frame = 4;
						flip = GameCanvas2.FLIP_HORIZONTAL;
					}
					App.game.drawRotated(g, frames[frame], px + tx, py + ty,
					flip);
				}
				else if (
				moving) {
					// Moving toward facing 4 draws 10 px further left, and frame 4 gets 7 px of
					// that back.
					if (direction == 4)
						tx -= 10;
					if (direction == 4 && frame == 4)
						App.game.drawRotated(g, frames[frame], px + tx + 7, py + ty,
						flip);
					else
						App.game.drawRotated(g, frames[frame], px + tx, py + ty,
						flip);
				}
				break;
				// Sixteen frames: each facing walks through four frames. Side 1 has still poses 0,
				// 15 and 8 and spell poses 12 to 14.
				case 16:
				switch (direction) {
					case 1: // '\001'
					if (tick % 4 == 0)
						frame = 0;
					else if (tick % 4 == 1)
						frame = 1;
					else if (tick % 4 == 2)
						frame = 2;
					else if (tick % 4 == 3)
						frame = 3;
					break;

					case 2: // '\002'
					if (tick % 4 == 0)
						frame = 4;
					else if (tick % 4 == 1)
						frame = 5;
					else if (tick % 4 == 2)
						frame = 6;
					else if (tick % 4 == 3)
						frame = 7;
					break;

					case 3: // '\003'
					if (tick % 4 == 0)
						frame = 8;
					else if (tick % 4 == 1)
						frame = 9;
					else if (tick % 4 == 2)
						frame = 10;
					else if (tick % 4 == 3)
						frame = 11;
					break;

					case 4: // '\004'
					if (tick % 4 == 0)
						frame = 4;
					else if (tick % 4 == 1)
						frame = 5;
					else if (tick % 4 == 2)
						frame = 6;
					else if (tick % 4 == 3)
						frame = 7;
					flip = GameCanvas2.FLIP_HORIZONTAL;
					break;
				}
				if (
				!moving && currentAction == STATE_NONE && side == 1) {
					if (direction == 1)
						frame = 0;
					else if (direction == 2)
						frame = 15;
					else if (direction == 3)
						frame = 8;
					else if (direction == 4) {
						frame = 15;
						flip = GameCanvas2.FLIP_HORIZONTAL;
					}
					App.game.drawRotated(g, frames[frame], px + tx, py + ty,
					flip);
					break;
				}
				if (
				!moving && currentAction == ACTION_ATTACK && side == 1) {
					if (direction == 1) {
						frame = 1;
						offsetX = -14;
						offsetY = -10;
					}
					else if (direction == 2) {
						frame = 5;
						offsetX = -18;
						offsetY = -14;
					}
					else if (direction == 3) {
						frame = 9;
						offsetX = -10;
						offsetY = -12;
					}
					else if (direction == 4) {
						frame = 5;
						offsetX = -3;
						offsetY = -14;
						flip = GameCanvas2.FLIP_HORIZONTAL;
					}
					// The attack pose is taken from altFrames with its own offsets, so altFrames
					// must already hold images, since nothing in this class fills it.
					App.game.drawRotated(g, altFrames[frame], px + tx + offsetX, py + ty + offsetY,
					flip);
					break;
				}
				if (
				!moving && currentAction == 2 && side == 1) {
					if (direction == 1)
						frame = 12;
					else if (direction == 2)
						frame = 13;
					else if (direction == 3)
						frame = 14;
					else if (direction == 4) {
						frame = 13;
						flip = GameCanvas2.FLIP_HORIZONTAL;
					}
					App.game.drawRotated(g, frames[frame], px + tx, py + ty,
					flip);
				}
				else if (
				moving) {
					App.game.drawRotated(g, frames[frame], px + tx, py + ty,
					flip);
				}

				break;
				// Twenty-three frames, as built by the class 0 constructor path. Walk frames carry
				// small offsets that the moving draw applies.
				case 23:
				switch (direction) {
					case 1: // '\001'
					if (tick % 4 <= 1) {
						frame = 4;
						offsetX = 0;
						offsetY = 0;
					}
					else {
						frame = 5;
						offsetX = -1;
						offsetY = 0;
					}
					break;

					case 2: // '\002'
					if (tick % 4 <= 1) {
						frame = 6;
						offsetX = 0;
						offsetY = 0;
					}
					else {
						frame = 7;
						offsetX = 0;
						offsetY = 0;
					}
					break;

					case 3: // '\003'
					if (tick % 4 <= 1) {
						frame = 1;
						offsetX = 0;
						offsetY = 0;
					}
					else {
						frame = 2;
						offsetX = 1;
						offsetY = 0;
					}
					break;

					case 4: // '\004'
					if (tick % 4 <= 1) {
						frame = 6;
						offsetX = 0;
						offsetY = 0;
					}
					else {
						frame = 7;
						offsetX = 0;
						offsetY = 0;
					}
					flip = GameCanvas2.FLIP_HORIZONTAL;
					break;
				}
				if (
				!moving && currentAction == STATE_NONE && side == 1) {
					switch (direction) {
						case 1: // '\001'
						frame = 3;
						break;

						case 2: // '\002'
						frame = 6;
						break;

						case 3: // '\003'
						frame = 0;
						break;

						case 4: // '\004'
						frame = 6;
						flip = GameCanvas2.FLIP_HORIZONTAL;
						break;
					}
					App.game.drawRotated(g, frames[frame], px + tx, py + ty,
					flip);
				}
				else if (
				!moving && currentAction == ACTION_ATTACK && side == 1) {
					// The cycle length matches the tier. For example, TIER_TWO facing 2 at tick 19
					// gives 19 % 12 = 7, which falls in the <= 8 band, so frame 18 is shown at
					// offset -2, -3.
					switch (tier) {
						case TIER_ONE:
						switch (direction) {
							case 1: // '\001'
							if (tick % 6 <= 2) {
								frame = 13;
								offsetX = 5;
								offsetY = -14;
							}
							else {
								frame = 14;
								offsetX = 6;
								offsetY = 5;
							}
							break;

							case 2: // '\002'
							if (tick % 6 <= 2) {
								frame = 18;
								offsetX = -2;
								offsetY = -3;
							}
							else {
								frame = 19;
								offsetX = -14;
								offsetY = 2;
							}
							break;

							case 3: // '\003'
							if (tick % 6 <= 2) {
								frame = 8;
								offsetX = 6;
								offsetY = 2;
							}
							else {
								frame = 10;
								offsetX = -12;
								offsetY = 0;
							}
							break;

							case 4: // '\004'
							if (tick % 6 <= 2) {
								frame = 18;
								offsetX = -3;
								offsetY = -2;
							}
							else {
								frame = 19;
								offsetX = 8;
								offsetY = 4;
							}
							flip = GameCanvas2.FLIP_HORIZONTAL;
							break;
						}
						break;

						case TIER_TWO:
						switch (direction) {
							case 1: // '\001'
							if (tick % 12 <= 2) {
								frame = 13;
								offsetX = 5;
								offsetY = -14;
							}
							else if (tick % 12 <= 6) {
								frame = 14;
								offsetX = 6;
								offsetY = 5;
							}
							else if (tick % 12 > 6) {
								frame = 17;
								offsetX = -17;
								offsetY = 2;
							}
							break;

							case 2: // '\002'
							if (tick % 12 <= 2) {
								frame = 18;
								offsetX = -2;
								offsetY = -3;
							}
							else if (tick % 12 <= 5) {
								frame = 19;
								offsetX = -14;
								offsetY = 2;
							}
							else if (tick % 12 <= 8) {
								frame = 18;
								offsetX = -2;
								offsetY = -3;
							}
							else {
								frame = 20;
								offsetX = -10;
								offsetY = 2;
							}
							break;

							case 3: // '\003'
							if (tick % 12 <= 2) {
								frame = 8;
								offsetX = 6;
								offsetY = 2;
							}
							else if (tick % 12 <= 6) {
								frame = 10;
								offsetX = -12;
								offsetY = 0;
							}
							else if (tick % 12 > 6) {
								frame = 9;
								offsetX = 6;
								offsetY = 4;
							}
							break;

							case 4: // '\004'
							if (tick % 12 <= 2) {
								frame = 18;
								offsetX = -3;
								offsetY = -2;
							}
							else if (tick % 12 <= 5) {
								frame = 19;
								offsetX = 8;
								offsetY = 4;
							}
							else if (tick % 12 <= 8) {
								frame = 18;
								offsetX = -3;
								offsetY = -2;
							}
							else {
								frame = 20;
								offsetX = -3;
								offsetY = 2;
							}
							flip = GameCanvas2.FLIP_HORIZONTAL;
							break;
						}
						break;

						case TIER_THREE:
						switch (direction) {
							case 1: // '\001'
							if (tick % 18 <= 2) {
								frame = 13;
								offsetX = 5;
								offsetY = -14;
							}
							else if (tick % 18 <= 6) {
								frame = 14;
								offsetX = 6;
								offsetY = 5;
							}
							else if (tick % 18 <= 11) {
								frame = 17;
								offsetX = -17;
								offsetY = 2;
							}
							else if (tick % 18 <= 14) {
								frame = 15;
								offsetX = 0;
								offsetY = -5;
							}
							else {
								frame = 16;
								offsetX = 5;
								offsetY = 5;
							}
							break;

							case 2: // '\002'
							if (tick % 18 <= 2) {
								frame = 18;
								offsetX = -2;
								offsetY = -3;
							}
							else if (tick % 18 <= 5) {
								frame = 19;
								offsetX = -14;
								offsetY = 2;
							}
							else if (tick % 18 <= 8) {
								frame = 18;
								offsetX = -2;
								offsetY = -3;
							}
							else if (tick % 18 <= 11) {
								frame = 20;
								offsetX = -10;
								offsetY = 2;
							}
							else if (tick % 18 <= 14) {
								frame = 21;
								offsetX = -20;
								offsetY = -10;
							}
							else {
								frame = 22;
								offsetX = -40;
								offsetY = 0;
							}
							break;

							case 3: // '\003'
							if (tick % 18 <= 2) {
								frame = 8;
								offsetX = 6;
								offsetY = 2;
							}
							else if (tick % 18 <= 6) {
								frame = 10;
								offsetX = -12;
								offsetY = 0;
							}
							else if (tick % 18 <= 11) {
								frame = 9;
								offsetX = 6;
								offsetY = 4;
							}
							else if (tick % 18 <= 14) {
								frame = 11;
								offsetX = 4;
								offsetY = -10;
							}
							else {
								frame = 12;
								offsetX = 0;
								offsetY = -4;
							}
							break;

							case 4: // '\004'
							if (tick % 18 <= 2) {
								frame = 18;
								offsetX = -3;
								offsetY = -2;
							}
							else if (tick % 18 <= 5) {
								frame = 19;
								offsetX = 8;
								offsetY = 4;
							}
							else if (tick % 18 <= 8) {
								frame = 18;
								offsetX = -3;
								offsetY = -2;
							}
							else if (tick % 18 <= 11) {
								frame = 20;
								offsetX = -3;
								offsetY = 2;
							}
							else if (tick % 18 <= 14) {
								frame = 21;
								offsetX = 5;
								offsetY = -10;
							}
							else {
								frame = 22;
								offsetX = 15;
								offsetY = 0;
							}
							flip = GameCanvas2.FLIP_HORIZONTAL;
							break;
						}
						break;
					}
					if (
					frame == 9) {
						flip = GameCanvas2.FLIP_HORIZONTAL;
						flip = 0;
					}
					if (
					frame == 20 && direction == 2);
					if (
					frame == 20 && direction == 4);
					if (
					frame == 12);
					App.game.drawRotated(g, frames[frame], px + tx + offsetX, py + ty + offsetY,
					flip);
					if (
					frame == 16);
					if (
					frame == 19 && direction == 2);
					if (
					frame == 19 && direction == 4);
					if (
					frame == 22 && direction == 2);
					if (
					frame == 22 && direction == 4);
					if (
					frame == 14);
					if (
					frame == 10);
					if (
					frame == 17);
				}
				else if (
				!moving && currentAction == 2 && side == 1) {
					switch (direction) {
						case 1: // '\001'
						frame = 3;
						break;

						case 2: // '\002'
						frame = 6;
						break;

						case 3: // '\003'
						frame = 0;
						break;

						case 4: // '\004'
						frame = 6;
						flip = GameCanvas2.FLIP_HORIZONTAL;
						break;
					}
					App.game.drawRotated(g, frames[frame], px + tx, py + ty,
					flip);
				}
				else if (
				moving) {
					App.game.drawRotated(g, frames[frame], px + tx + offsetX, py + ty + offsetY,
					flip);
				}
				// Updates the unit's size to the drawn frame, so containsPoint follows the current
				// pose.
				width = frames[frame].getWidth();
				height = frames[frame].getHeight();
				break;
			}
			break;
		}
		// Saved after drawing, so the next call can compare against it.
		prevMapX = mapX;
		prevMapY = mapY;
	}

	/**
	 * Bounds are checked before stepping, so the unit can pass a bound by up to one step. With
	 * posY 2, minY 0 and speed 4, posY ends at -2. Vertical steps use the halved speed when
	 * moveDirection is above 4, while horizontal steps always use the full speed.
	 */
	public void moveWithinBounds(int direction, int minX, int minY, int maxX, int maxY) {
		int currentSpeed = speed;
		if (moveDirection > 4) {
			// moveDirection above 4 halves the speed with integer division, so 5 becomes 2.
			currentSpeed /= 2;
		}
		switch (direction) {
			case 1:
			if (posY > minY) {
				posY -= currentSpeed;
				moveOneStep(direction);
			}
			break;

			case 2:
			if (posX < maxX) {
				posX += speed;
				moveOneStep(direction);
			}
			break;

			case 3:
			if (posY < maxY) {
				posY += currentSpeed;
				moveOneStep(direction);
			}
			break;

			case 4:
			if (posX > minX) {
				posX -= speed;
				moveOneStep(direction);
			}
			break;
		}
	}

	/**
	 * animFrame advances every other tick and wraps at frameCount. Directions 1 and 3 move
	 * mapY, while 2 and 4 move mapX.
	 */
	public void moveOneStep(int direction) {
		// tick advances in draw, so the walk frame changes every other draw call.
		if (tick % 2 == 0) {
			++animFrame;
		}
		if (animFrame >= frameCount) {
			animFrame = 0;
		}
		int currentSpeed = speed;
		if (moveDirection > 4) {
			currentSpeed /= 2;
		}
		switch (direction) {
			case 1:
			mapY -= currentSpeed;
			break;

			case 2:
			mapX += speed;
			break;

			case 3:
			mapY += currentSpeed;
			break;

			case 4:
			mapX -= speed;
			break;
		}
	}

	/**
	 * Edges are inclusive. With mapX 100, hitBoxX 5 and hitBoxW 20, x from 105 to 125 hits. A unit
	 * that is not onScreen never hits.
	 */
	public boolean isInHitBox(int x, int y) {
		if (onScreen) {
			int left = mapX + hitBoxX;
			int top = mapY + hitBoxY;
			if (x >= left && y >= top && x <= left + hitBoxW && y <= top + hitBoxH) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the sprite box, whose size draw updates in the 23-frame layout, not the hit box.
	 */
	public boolean containsPoint(int x, int y) {
		if (this.onScreen && x >= this.mapX && y >= this.mapY && x <= this.mapX + this.width && y <= this.mapY + this.height) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 移动用,函数动画计算角色的运动行为
	 * @param direction 方向
	 */
	public void setDirection(int direction) {
		// Shifts are cleared first, so an unknown direction leaves both at zero and keeps the old
		// facing. Side 1 gets 2 px shifts and other units 4 px. Diagonals always use 2 px.
		shiftY = shiftX = 0;
		switch (direction) {
			case 1:// '\001'
			this.direction = 1;
			if (side == 1)
				shiftY = 2;
			else
				shiftY = 4;
			break;

			case 2:// '\002'
			this.direction = 2;
			if (side == 1)
				shiftX = -2;
			else
				shiftX = -4;
			break;

			case 3:// '\003'
			this.direction = 3;
			if (side == 1)
				shiftY = -2;
			else
				shiftY = -4;
			break;

			case 4:// '\004'
			this.direction = 4;
			if (side == 1)
				shiftX = 2;
			else
				shiftX = 4;
			break;

			case 5:// '\005'
			this.direction = 5;
			shiftX = -2;
			shiftY = -2;
			break;

			case 6:// '\006'
			this.direction = 6;
			shiftX = 2;
			shiftY = -2;
			break;

			case 7:// '\007'
			this.direction = 7;
			shiftX = -2;
			shiftY = 2;
			break;

			case 8:// '\b'
			this.direction = 8;
			shiftX = 2;
			shiftY = 2;
			break;
		}
	}

	//按预设转换方向
	public void setDirectionPreset(int preset) {
		// Maps preset codes to facings. The diagonal presets also store a cardinal pair in
		// pattern: preset 8 gives facing 5 and pattern {3, 2}. An unknown preset changes nothing.
		switch (preset) {
			case 2:
			setDirection(4);
			break;

			case 1:
			setDirection(3);
			break;

			case 3:
			setDirection(1);
			break;

			case 4:
			setDirection(2);
			break;

			case 8:	// '\b'
			setDirection(5);
			pattern[0] = 3;
			pattern[1] = 2;
			break;

			case 5:	// '\005'
			setDirection(8);
			pattern[0] = 1;
			pattern[1] = 4;
			break;

			case 6:	// '\006'
			setDirection(7);
			pattern[0] = 1;
			pattern[1] = 2;
			break;

			case 7:	// '\007'
			setDirection(6);
			pattern[0] = 3;
			pattern[1] = 4;
			break;
		}
	}
}
