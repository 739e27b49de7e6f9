import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas2 extends GameCanvas implements Runnable, CommandListener, GameListener {
	
	private void showRoleSelect()
	{
		String[] roleNames = new String[1];
		roleNames[0] = "新建角色";
		try
		{
			RecordStore rs = RecordStore.openRecordStore("RLS",true);
			if(rs.getNumRecords() > 0)
			{
				roleNames = new String[rs.getNumRecords()+1];
				roleNames[0] = "新建角色";
				for(int i = 0;i < rs.getNumRecords();i++)
				{
					// RecordStore ids start at 1, so entry i reads record i+1. This assumes
					// records 1..n exist with no gaps.
					byte[] bytes = rs.getRecord(i+1);//永远要在i的基础上+1
					ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
					DataInputStream in = new DataInputStream(bais);
					roleNames[i+1] = new String(in.readUTF());
					in.close();
					bais.close();
				}
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			;
		}
		
		slotCount = roleNames.length;
		
		//角色存档是下标从新出到旧是从下到上出现的
		int idx = roleNames.length-1;
		String str = "";
		// Reverses entries 1..idx and leaves the new-role entry at 0. With idx 4 it swaps 1↔4 and
		// 2↔3; with idx 3 the middle entry stays.
		for(int i = 1;i<= idx / 2;i ++)
		{
			str = roleNames[i];
			roleNames[i] = roleNames[idx-i+1];
			roleNames[idx-i+1] = str;
		}
		int kk = roleNames.length;
		// No more than five rows are shown at once.
		if(kk>5)kk=5;
		roleMenu = new MenuPanel("选择角色", roleNames, 0, 0, kk, 1, GameCanvas.screenWidth - 40, true, true);
		roleMenu.align=1;
		roleMenu.centerY();
		roleMenu.show();
	}
	
	int counter = 0;
	boolean hintVisible = true;

	static final String[] attrNames = {
		"\u529b\u91cf", "\u654f\u6377", "\u6d3b\u529b", "\u80fd\u91cf"
	};
	static final String[] charStatNames = {
		"\u7b49\u7ea7", "\u7ecf\u9a8c", "\u4e0b\u7ea7", "\u751f\u547d", "\u9b54\u6cd5", "\u4f53\u529b", "\u4f24\u5bb3", "\u9632\u5fa1", "\u547d\u4e2d\u7387", "\u5269\u4f59\u70b9\u6570"
	};
	
	static final int[] groupSizes = {7, 3, 3, 3, 6, 4, 6, 3};
	static final int[] frameYs = {58, 42, 61, 91, 76, 97, 123};
	static final int[] gridX = {50, 50, 99, 86, 86, 112, 112, 112};
	static final int[] gridY = {67, 93, 37, 66, 93, 66, 93, 120};
	
	byte[] commonItems = {7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32};
	byte[] uncommonItems = {11, 14, 18, 19, 24, 29, 33};
	byte[] rareItems = {9, 12, 15, 20, 25, 30, 34};
	byte[] epicItems = {21, 31};
	
	static final byte TAB_ITEMS = 7;
	static final byte TAB_EQUIP = 9;
	
	static byte screenState;	
	public static boolean busyFlag;
	public static boolean dirtyFlag;
	public static boolean downKey;
	public static boolean downPressed;
	public static boolean actionKey;
	public static boolean keyConfirm;
	
	static ResourceLoader mainLoader;
	static ResourceLoader imageLoader;
	Image background;
	public Image[] fieldIcons;	
	Image frameImage;
	public static byte[] flags2 = new byte[4];
	static Sprite player;
	static Vector effectList = new Vector();
	
	int cursorIndex;
	boolean blocked;
	int hintTimer;
	static byte[] armData;
	static byte brRows = 10;
	static byte brEntrySize = 2;
	static byte euRows = 10;
	static byte euEntrySize = 2;
	
	String[] itemNames;
	static byte[] attrTable;
	boolean heroPlaced;
	String hintText = "";
	static byte[] bagCounts;
	int slotCount;
	
	MenuPanel bagMenu;
	MenuPanel equipMenu;
	MenuPanel exitMenu;
	MenuPanel roleMenu;
	int frameSpeed = 1;	
	public byte confirmAction = 0;
	
	protected void keyReleased(int keyCode) {
		// Any key release clears every held-key flag, not just the one released.
		keyConfirm = false;
		downPressed = false;
		downKey = false;
		dirtyFlag = false;
		busyFlag = false;
		actionKey = false;
	}
	
	private int randomScaled(int base, int pct, int range) {
		// Java % keeps the sign of nextInt(), so the percent spans pct-(range-1)..pct+(range-1).
		// Math.abs keeps the result non-negative; base 100, pct 60, range 30 gives 31..89.
		return Math.abs(base * (pct + GameCanvas.random.nextInt() % range) / 100);
	}
	
	public void attackTarget(Sprite lb)
	{
		Sprite lb2 = new Sprite(lb);
		// The probe works on a copy with doubled speed, so lb itself is not moved.
		lb2.speed *= 2;
		if (!canPlace(lb2) && cursorIndex > 0) {
			Sprite lb4 = findSprite(cursorIndex);
			if (lb2.side == 1 && cursorIndex > 0) {
				if(lb4.spawnX>0)lb4.clearCooldown();
				// classId 24 takes the bare spawnX hit; every other class is multiplied by
				// frameSpeed.
				if(lb4.classId==24){
					if(player.currentAction==1)
					{
						lb4.curHp -= player.spawnX;
					}
				}
				else{
					if(player.currentAction==1)
					{
						lb4.curHp -= player.spawnX*frameSpeed;
					}
					
				}
				if (lb4.curHp <= 0) {
					grantRewards(lb4, cursorIndex);
				}
			} else {
				if (player.curHp >= 0 && !blocked) {
					// If defence meets or exceeds attack, a third of the attacker's spawnX is
					// used, e.g. 9 against 12 gives 3.
					int nn = lb4.spawnX - player.spawnY;
					if (nn <= 0) {
						nn = lb4.spawnX / 3;
					}
					// nextInt() % 2 yields -1, 0 or 1, and only 1 fails this test, so roughly
					// three hits in four land.
					if (GameCanvas.random.nextInt() % 2 != 1) {
						// spellKind 1 cuts the hit to a fifth.
						if(player.spellKind==1)
							player.curHp -= nn/5;
						else
							player.curHp -= nn;
						// moveSpeed grows by 2 per hit and is capped at attackRange.
						if (player.moveSpeed < player.attackRange) {
							player.moveSpeed += 2;
						} else {
							player.moveSpeed = player.attackRange;
						}
					}
					checkPlayerDeath();
				}
			}
		}
	}
	
	public void checkPlayerDeath() {
		// Exactly 0 HP does not trigger this; only a negative value does.
		if (player.curHp < 0) {
			screenState = 60;
			confirmAction = 2;
		}
	}
	
	public void grantRewards(Sprite lb, int n) {
		int nn = 0;
		
		int nn3 = 0;
		if(lb.classId>=13&&lb.classId<=23){
			// nextInt() % 100 runs from -99 to 99 here, so "> 30" holds about 35% of the time and
			// the "< 40" rolls below about 70%.
			if (GameCanvas.random.nextInt()%100 > 30) {
				nn3 = this.epicItems[Math.abs(GameCanvas.random.nextInt() % this.epicItems.length)];
				if (GameCanvas.random.nextInt()%100 < 40) {
					nn = 4;			
				}
				// The count is written only when addItem returns a slot of 0 or more. nn stays 0
				// unless its quality roll hit.
				int slot = this.addItem((byte)nn3, false);
				if(slot>=0)this.bagCounts[slot] = (byte)nn;
				this.hintTimer = 20;				
				this.hintVisible = true;
				this.hintText = new StringBuffer().append("得到:").append(this.itemNames[nn3]).toString();
			}
		}
		else{
			if (lb.classId >= 10) {
				if (GameCanvas.random.nextInt()%100 > 50) {
					nn3 = this.rareItems[Math.abs(GameCanvas.random.nextInt() % this.rareItems.length)];
					if (GameCanvas.random.nextInt()%100 < 50) {
						nn = 3;
					}
					int slot = this.addItem((byte)nn3, false);
					if(slot>=0)this.bagCounts[slot] = (byte)nn;
					this.hintTimer = 20;				
					this.hintVisible = true;
					this.hintText = new StringBuffer().append("得到:").append(this.itemNames[nn3]).toString();
				}
			}
			else{
				if (lb.classId <= 23) {
					// Math.abs keeps roll in 0..99. Rolls of 70 and up go to the drop path, below
					// 30 give gold, and 30..69 give nothing.
					final int roll = Math.abs(GameCanvas.random.nextInt() % 100);
					if (roll >= 70) {	
						final int dropRoll = Math.abs(GameCanvas.random.nextInt() % 100);
						// Below 60 drops the first item of one of the first six groups (index
						// 0..5). Only above 60 reaches the tier table, so exactly 60 gives
						// nothing.
						if (dropRoll < 60) {
							this.hintTimer = 20;				
							this.hintVisible = true;
							final int offset = Math.abs(GameCanvas.random.nextInt() % 6);
							this.addItem((byte)this.sumGroupSizes(0, offset), false);
							final int itemIndex = (byte)this.sumGroupSizes(0, offset);
							this.hintText = new StringBuffer().append("得到:").append(this.itemNames[itemIndex]).toString();
						}
						else{
							if (dropRoll > 60) {
								final int lootRoll = Math.abs(GameCanvas.random.nextInt() % 100);
								// Common/uncommon/rare/epic split by player level: up to 10 is
								// 80/12/5/3, up to 25 is 65/20/10/5, up to 45 is 40/30/20/10, and
								// above that 30/30/25/15.
								if (this.player.level <= 10) {
									if (lootRoll < 80) {
										nn3 = this.commonItems[Math.abs(GameCanvas.random.nextInt() % this.commonItems.length)];
										if (GameCanvas.random.nextInt()%100 < 40) {
											nn = 1;
										}
									}
									else{
										if (lootRoll < 92) {
											nn3 = this.uncommonItems[Math.abs(GameCanvas.random.nextInt() % this.uncommonItems.length)];
											if (GameCanvas.random.nextInt()%100 < 40) {
												nn = 2;
											}
										}
										else if (lootRoll < 97) {
											nn3 = this.rareItems[Math.abs(GameCanvas.random.nextInt() % this.rareItems.length)];
											if (GameCanvas.random.nextInt()%100 < 40) {
												nn = 3;
											}
										}
										else{
											nn3 = this.epicItems[Math.abs(GameCanvas.random.nextInt() % this.epicItems.length)];
											if (GameCanvas.random.nextInt()%100 < 40) {
												nn = 4;
											}
										}
									}
								}
								else{
									if (this.player.level <= 25) {
										if (lootRoll < 65) {
											nn3 = this.commonItems[Math.abs(GameCanvas.random.nextInt() % this.commonItems.length)];
											if (GameCanvas.random.nextInt()%100 < 40) {
												nn = 1;
											}
										}
										else{
											if (lootRoll < 85) {
												nn3 = this.uncommonItems[Math.abs(GameCanvas.random.nextInt() % this.uncommonItems.length)];
												if (GameCanvas.random.nextInt()%100 < 40) {
													nn = 2;
												}
											}
											else if (lootRoll < 95) {
												nn3 = this.rareItems[Math.abs(GameCanvas.random.nextInt() % this.rareItems.length)];
												if (GameCanvas.random.nextInt()%100 < 40) {
													nn = 3;
												}
											}
											else{
												nn3 = this.epicItems[Math.abs(GameCanvas.random.nextInt() % this.epicItems.length)];
												if (GameCanvas.random.nextInt()%100 < 40) {
													nn = 4;
												}
											}
										}
									}
									else{
										if (this.player.level <= 45) {
											if (lootRoll < 40) {
												nn3 = this.commonItems[Math.abs(GameCanvas.random.nextInt() % this.commonItems.length)];
												if (GameCanvas.random.nextInt()%100 < 40) {
													nn = 1;
												}
											}
											else{
												if (lootRoll < 70) {
													nn3 = this.uncommonItems[Math.abs(GameCanvas.random.nextInt() % this.uncommonItems.length)];
													if (GameCanvas.random.nextInt()%100 < 40) {
														nn = 2;
													}
												}
												else if (lootRoll < 90) {
													nn3 = this.rareItems[Math.abs(GameCanvas.random.nextInt() % this.rareItems.length)];
													if (GameCanvas.random.nextInt()%100 < 40) {
														nn = 3;
													}
												}
												else{
													nn3 = this.epicItems[Math.abs(GameCanvas.random.nextInt() % this.epicItems.length)];
													if (GameCanvas.random.nextInt()%100 < 40) {
														nn = 4;
													}
												}
											}
										}
										else{
											if (lootRoll < 30) {
												nn3 = this.commonItems[Math.abs(GameCanvas.random.nextInt() % this.commonItems.length)];
												if (GameCanvas.random.nextInt()%100 < 40) {
													nn = 1;
												}
											}
											else if (lootRoll < 60) {
												nn3 = this.uncommonItems[Math.abs(GameCanvas.random.nextInt() % this.uncommonItems.length)];
												if (GameCanvas.random.nextInt()%100 < 40) {
													nn = 2;
												}
											}
											else if (lootRoll < 85) {
												nn3 = this.rareItems[Math.abs(GameCanvas.random.nextInt() % this.rareItems.length)];
												if (GameCanvas.random.nextInt()%100 < 40) {
													nn = 3;
												}
											}
											else{
												nn3 = this.epicItems[Math.abs(GameCanvas.random.nextInt() % this.epicItems.length)];
												if (GameCanvas.random.nextInt()%100 < 40) {
													nn = 4;
												}
											}
										}
									}
								}	
								int slot = this.addItem((byte)nn3, false);
								if(slot>=0)this.bagCounts[slot] = (byte)nn;
								this.hintTimer = 20;				
								this.hintVisible = true;
								this.hintText = new StringBuffer().append("得到:").append(this.itemNames[nn3]).toString();
							}
						}
						
					}
					else{
						if (roll < 30) {
							// Gold is 31..89 percent of the enemy's spawnX.
							nn3 = this.randomScaled(lb.spawnX, 60, 30);
							player.sightRange += nn3;
							this.hintTimer = 20;				
							this.hintVisible = true;
							this.hintText = new StringBuffer().append("得到:").append(nn3).append("金币").toString();
						}
					}
				}
			}
		}
		
		
		if (flags2[0] == 1) {
			
		}
		// Experience grows by half the enemy's maxHp, only for classId up to 23.
		if(lb.classId<=23)
			player.gridX += lb.maxHp/2;
		
		if (lb != null) {
			this.loadScript(mainLoader, lb.unitName);
		}
		lb.spellKind = -1;
		EnemyWave wave = new EnemyWave((byte)0, lb, this, lb.screenX + lb.width / 2, lb.screenY + lb.height / 2);
		effectList.addElement(wave);	
		this.player.busy = 0;
		this.removeBlock(n);
		// Checked after experience is added, and levelUp runs at most once per kill.
		if (player.gridX>=calcExp() ){
			levelUp();
		}
	}
	/**
	 * Sum of the first n group sizes plus n2; n 2, n2 1 gives 7+3+1 = 11.
	 */
	private int sumGroupSizes(int n, int n2) {
		int n3 = 0;
		for (int i = 0; i < n; ++i) {
			n3 += groupSizes[i];
		}
		return n3 + n2;
	}
	
	public int getLevelStat(int row, int column, int n3) {
		// Offset is (row*euRows + column + 1) * euEntrySize, e.g. row 1, column 2 gives (10+2+1)*2
		// = 26. Two bytes are read big-endian with a signed high byte.
		int n4 = row * euRows * euEntrySize + column * euEntrySize + 1 * euEntrySize;
		int n5 = this.armData[n4] << 8 | (this.armData[n4 + 1] & 255);
		// Grades 1 to 4 scale the value to 110, 118, 130 or 150 percent; any other grade returns
		// it unchanged.
		switch (n3) {
			case 1: {
				n5 = n5 * 110 / 100;
				break;
			}
			case 2: {
				n5 = n5 * 118 / 100;
				break;
			}
			case 3: {
				n5 = n5 * 130 / 100;
				break;
			}
			case 4: {
				n5 = n5 * 150 / 100;
				break;
			}
		}
		return n5;
	}
	
	public int getRawStat(int row, int column) {
		// Same layout as getLevelStat but over attrTable with brRows and brEntrySize.
		int n3 = row * brRows * brEntrySize + column * brEntrySize + 1 * brEntrySize;
		return attrTable[n3] << 8 | (attrTable[n3 + 1] & 255);
	}
	
	private void initBars() {
		Image[] icons = this.fieldIcons;
		int[] sizes = new int[8];
		// All eight cells are 15 by 15, placed from gridX and gridY.
		for (int i = 0; i < 8; ++i) {
			sizes[i] = 15;
		}
		this.exitMenu = new MenuPanel(icons, 0, 0, 8, 1);
		this.exitMenu.setCellBounds(gridX, gridY, sizes, sizes);
		this.exitMenu.reset();
		this.exitMenu.drawFrame = false;
		this.exitMenu.blinking = true;
		this.exitMenu.setVisible(true);
		this.exitMenu.show();
	}
	
	private String[] buildStatLines() {
		// Line positions must match the charStatNames order.
		String[] lines = new String[charStatNames.length];
		lines[0] = new StringBuffer().append(charStatNames[0]).append(":").append(this.player.level).toString();
		lines[1] = new StringBuffer().append(charStatNames[1]).append(":").append(this.player.gridX).toString();
		lines[2] = new StringBuffer().append(charStatNames[2]).append(":").append(this.calcExp()).toString();
		lines[3] = new StringBuffer().append(charStatNames[3]).append(":").append(this.player.curHp).append("/").append(this.player.maxHp).toString();
		lines[4] = new StringBuffer().append(charStatNames[4]).append(":").append(this.player.mana).append("/").append(this.player.maxMana).toString();
		lines[5] = new StringBuffer().append(charStatNames[5]).append(":").append(this.player.reserveMana).append("/").append(this.player.energy).toString();
		int bonus = 0;
		if (this.getRawStat(this.player.spellKind, 1) == 2) {
			bonus = this.getTotalValue(this.player.spellKind);
		}
		
		// Shown damage spans 80 to 120 percent of spawnX plus the bonus; spawnX 50 with no bonus
		// shows 40-60.
		lines[6] = new StringBuffer().append(charStatNames[6]).append(":").append(this.player.spawnX * 80 / 100 + bonus).append("-").append(this.player.spawnX * 120 / 100 + bonus).toString();
		lines[7] = new StringBuffer().append(charStatNames[7]).append(":").append(this.player.spawnY).toString();
		lines[8] = new StringBuffer().append(charStatNames[8]).append(":").append(this.player.dirX).append("%").toString();
		lines[9] = new StringBuffer().append(charStatNames[9]).append(":").append(this.player.dirY).toString();
		return lines;
	}
	
	private String[] buildAttrLines() {
		String[] lines = new String[attrNames.length];
		lines[0] = new StringBuffer().append(attrNames[0]).append(" - ").append(this.player.tileRow).toString();
		lines[1] = new StringBuffer().append(attrNames[1]).append(" - ").append(this.player.cellCount).toString();
		lines[2] = new StringBuffer().append(attrNames[2]).append(" - ").append(this.player.stepCount).toString();
		lines[3] = new StringBuffer().append(attrNames[3]).append(" - ").append(this.player.fireRate).toString();
		return lines;
	}
	
	private void initMenus() {
		// The image is loaded only once and kept for later calls.
		if (!this.heroPlaced && this.background == null) {
			this.background = imageLoader.loadImage("/p.png");//角色属性加减图  角色图
		}
		this.bagMenu = this.createTabPanel(0);
		if (!this.heroPlaced) {
			this.equipMenu = this.createListPanel();
		}
		screenState = 24;
	}
	
}
