import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Game screen that routes every key press by screenState. Most sub-screens pass the key to their
 * IconGrid, close on -21 or -11, and return to the screen they were opened from.
 */
public class GameCanvas2 extends GameCanvas implements Runnable, CommandListener, GameListener
{
		IconGrid bottomOverlay;
		int counter = 0;
		IconGrid menuPanel2;
		Downloader connection;
		public Random random2;
		String currentMap2 = new String();
		static final String newRoleTitle = "\u65b0\u5efa\u89d2\u8272";
		static final String[] panelTabNames = new String[] {"\u4eba\u7269" , "\u88c5\u5907" , "\u6280\u80fd"};
		static final String[] gameMenuItems = new String[] {"\u8fd4\u56de\u6e38\u620f" , "\u73a9\u5bb6\u8bba\u575b" , "\u6e38\u620f\u5e2e\u52a9" , "\u6e38\u620f\u8bbe\u7f6e" , "\u4fdd\u5b58\u6e38\u620f" , "\u9000\u51fa\u6e38\u620f"};
		static final String[] helpMenuItems = new String[] {"\u6e38\u620f\u5e2e\u52a9" , "\u6309\u952e\u64cd\u4f5c" , "\u6e38\u620f\u5173\u4e8e"};
		static final String[] musicMenuItems = new String[] {"\u97f3\u4e50\u97f3\u6548"};
		static final String[] lookDropItems = new String[] {"\u4f7f\u7528", "\u4e22\u5f03"};
		static final String[] equipMenuItems = new String[] {"\u5378\u4e0b", "\u4e22\u5f03"};
		static final String[] shopMenuItems = new String[] {"\u4e70\u8fdb" , "\u53d6\u6d88"};
		static final String[] sellMenuItems = new String[] {"\u5356\u51fa" , "\u53d6\u6d88"};
		static final String[] skillInfoLabels = new String[] {"\u53ef\u4ee5\u5347\u7ea7" , "\u6700\u9ad8\u7ea7\u522b" , "\u6682\u65f6\u4e0d\u80fd\u5347\u7ea7"};
		/**
		 * Skill indices in the order the skill list moves through them.
		 */
		static final int[] tabOrder = new int[] {2, 0 , 3 , 5 , 1 , 4 , 6 , 7 };
		static final int[] itemMenuIds2 = new int[] {32 , 48 , 67 , 32 , 49 , 65, 50};
		static final byte[] slotIndexMap = new byte[] {0 , 1 , 2 , 3 , 4 , 5 , 6 , 7 , 10 , 13 , 16 , 17 , 22 , 26 , 27 , 32 , -1 , -1};
		static final byte TAB_ITEMS = 7 ;
		static final byte TAB_SKILLS = 8 ;
		static final byte TAB_EQUIP = 9 ;
		static byte screenState;
		byte defaultMode;
		static final byte MAX_HP = 14;
		static final byte MAX_MP = 56;
		public static boolean busyFlag;
		public static boolean dirtyFlag;
		public static boolean downKey;
		public static boolean downPressed;
		public static boolean busy;
		static ResourceLoader mainLoader;
		static ResourceLoader imageLoader;
		Image backImage;
		Image banner;
		Image iconImage2;
		Image progressIcon;
		public Image[] fieldIcons;
		Image skin;
		Image frameImage2;
		Image frameImage ;
		Image backgroundImage;
		int mainMenuIndex;
		int phase;
		public static byte[] flagBytes = new byte[4];
		static Unit player;
		int[] labelIds;
		int mapCols ;
		int mapHeight;
		int cursorIndex ;
		int cursorPos ;
		boolean blocked ;
		int hintTimer ;
		String mapFile ;
		int hitCount;
		Image[] frames ;
		boolean heroPlaced ;
		public static boolean autoPlay;
		boolean fromPause = true;
		boolean autoAdvance = false;
		/**
		 * Bag slot item ids, with -1 for an empty slot. bagCounts holds the matching count at the
		 * same index.
		 */
		static byte[] bagItems;
		static byte[] bagCounts;
		/**
		 * Level per spell. A spell can be selected only while its level is above 0.
		 */
		static byte[] levels;
		int pendingValue;
		IconGrid mainMenu;
		IconGrid menuCursor;
		IconGrid menuPanel;
		IconGrid gameMenu;
		IconGrid buyMenu;
		IconGrid skillPanel;
		IconGrid bagMenu;
		IconGrid equipMenu;
		IconGrid itemMenu;
		IconGrid exitMenu;
		IconGrid roleMenu;
		IconGrid helpPanel;
		IconGrid aboutPanel;
		IconGrid alertPanel;
		IconGrid menu;
		IconGrid dialogBox;
		public static int gameState;
		boolean timerFlag = false;
		IconGrid miniPanel;
		IconGrid extraPanel;
		int pressCount = 0;
		/**
		 * End time of the previous combo action, not the time of the press.
		 */
		long lastPressTime;
		long lastTime;
		audio audio;
		int frameCounter;
		Image currentBackground;
		String[] listItems;
		int delayMs;
		boolean buying;
		int frameSpeed = 1;
		public byte confirmAction = 0; // 0: none, 1: item purchase, 2: revive
		String keySuffix = "goodluck";
		
		private void handleAttack()
		{
			int mode = 0;
			if(player.busy == 0)
			{
				// When the player cannot place here, a sprite at a valid cursor cell (below
				// mapCols * mapHeight) takes the key instead. Its script is loaded and no attack
				// happens.
				if(!canPlace(player) && !autoPlay && !this.blocked)
				{
					Unit sprite = null;
					sprite = this.findSprite(this.cursorIndex);
					if(sprite != null && this.cursorPos >= 0 && this.cursorPos < this.mapCols * this.mapHeight)
					{
						if(sprite.portraitPath != null)
						{
							loadScript(mainLoader, sprite.portraitPath);
						}
						gameState = 3;
						int handled = 1;
						return;
					}
				}
				
				// Unless autoPlay is on, a nonzero stat 1 on the current spell refuses the action
				// with a message.
				if(!autoPlay && getRawStat(player.spellKind , 1) != 0)
				{
					player.showMessage("\u8fd9\u8fb9\u4e0d\u884c" , 500);
				}
				else if(mode == 0)
				{
					if(!timerFlag)
					{
						if(player.spellKind >= 0)
						{
							// Spells with stat 8 equal to 1 heal when mana covers the stat 5 cost.
							if(getRawStat(player.spellKind , 8) == 1 && player.mana >= getRawStat(player.spellKind , 5))
							{
								restoreHp(getTotalValue(player.spellKind));
							}
							
							// Spell 0 is refused at full HP. Any other spell, or spell 0 below
							// max, starts action 2 for the spell's stat 9 duration.
							if(player.spellKind == 0 && (player.curHp >= player.maxHp))
							{
								player.showMessage("\u751f\u547d\u503c\u5df2\u6ee1" , 500);
							}
							else
							{
								player.startAction((byte)2 , getRawStat(player.spellKind , 9));
							}
						}
					}
					else
					{
						// quick repeated presses build up a combo of up to three stages
						if (player.currentAction == 0)
						{
							// lastPressTime holds the time the previous action ends (see below),
							// so this is the gap after that end. It is negative if the key comes
							// before the end. For example, a 1000 ms action started at t gives
							// lastPressTime t+1000, and a press at t+1200 gives 200, under 500, so
							// the combo continues.
							lastTime = System.currentTimeMillis() - lastPressTime;
							// On this map every press starts a fresh combo.
							if (!this.currentMap2.equals("/13.pak"))
							{
								if (lastTime < 500L)
								{
									if (pressCount < 4)
									{
										pressCount++;
									}
									else
									{
										pressCount = 0;
									}
								}
								else
								{
									pressCount = 0;
								}
							}
							else
							{
								pressCount = 0;
							}
						}
						// Each combo stage runs longer: stage 1 runs 500 ms, stage 2 runs 1000 ms
						// and stage 3 runs 1500 ms, with tier set to the stage number.
						if (pressCount == 0)
						{
							player.startAction((byte)1, 500);
							player.tier = pressCount+1;
							delayMs = 500;
						}
						else if (pressCount == 1)
						{
							player.startAction((byte)1, 1000);
							player.tier = pressCount+1;
							delayMs = 1000;
						}
						else if (pressCount == 2)
						{
							player.startAction((byte)1, 1500);
							player.tier = pressCount+1;
							delayMs = 1500;
						}
						timerFlag = false;
						// Stored as the end of this action, not the press time, so the next combo
						// window opens when this action finishes.
						lastPressTime = System.currentTimeMillis() + delayMs;
						if (pressCount > 6)
							pressCount = 0;
					}
				}
			}
		}
		
		public void clearSlot(int slot)
		{
			// The item effect is applied with argument 1 before the slot is emptied, because it
			// needs the item id still in bagItems[slot].
			applyItemEffect(bagItems[slot] , 1 , slot);
			bagItems[slot] = -1;
			if(this.bagMenu != null)
			{
				this.bagMenu.images[slot] = null;
			}
			bagCounts[slot] = 0;
		}
		
		public void openMainMenu()
		{
			int count = gameMenuItems.length;

			String[] items = new String[count];
			for (int i = 0; i < count; i++)
			{
				items[i] = gameMenuItems[i];
			}

			gameMenu = new IconGrid(null, items, 22, 12, count, 1, 65, true, true);
			gameMenu.centerY();
			gameMenu.show();
			gameMenu.setVisible(true);
			screenState = 18;
		}
		
		public void keyPressed(int keyCode)
		{
			// All keys are ignored while busy is set.
			if(busy)
				return;
			
			switch(screenState)
			{
			case 11:
				switch(keyCode)
				{
				case -22:
					if(!currentMap2.equals("/13.pak"))
						openMainMenu();
					break;
				case -21:
					if(!currentMap2.equals("/13.pak"))
					{
						fromPause = true;
						Image[] icon = ((GameCanvas)this).splitImage(imageLoader.loadImage("/i.png") , 16, 16);
						this.mainMenu = new IconGrid(icon , (GameCanvas.screenWidth - 90) / 2 , GameCanvas.screenHeight - 75 , 1 , 3);
						this.mainMenu.reset();
						this.mainMenu.cellWidth = 18;
						this.mainMenu.cellHeight = 18;
						this.mainMenu.tips = panelTabNames;
						this.mainMenu.show();
						screenState = 16;
					}
					break;
				case -20:
					if(player.currentAction != 1)
					{
						this.timerFlag = true;
						this.handleAttack();
					}
					break;
				case -6:
					if(player.currentAction != 1)
					{
						dirtyFlag = true;
					}
					break;
				case -5:
					if(player.currentAction != 1)
					{
						downPressed = true;
					}
					break;
				case -2:
					if(player.currentAction != 1)
					{
						downKey = true;
					}
					break;
				case -1:
					if(player.currentAction != 1)
					{
						busyFlag = true;
					}
					break;
				case 48:
					this.buying = true;
					this.frameSpeed = 3;
					break;
				case 49:
					if(!currentMap2.equals("/13.pak"))
					{
						if(!autoPlay && getRawStat(player.spellKind , 1) != 0)
						{
							player.showMessage("\u8fd9\u8fb9\u4e0d\u884c" , 500);
							return;
						}
						// number keys 1..8 select spells 0..7
						int spell = keyCode - 49;
						if(levels[spell] > 0)
						{
							player.spellKind = spell;
							this.backImage = fieldIcons[player.spellKind];
							this.hintTimer = 1;
						}
						else
						{
							player.showMessage("\u9b54\u6cd5\u4e0d\u8db3" , 500);
						}
						// This runs whether or not the spell was learned.
						player.startAction((byte)1 , 3000);
						player.tier = 3;
					}
					break;
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
					if(!currentMap2.equals("/13.pak"))
					{
						int spell = keyCode - 49;
						if(levels[spell] > 0)
						{
							player.spellKind = spell;
							this.backImage = fieldIcons[player.spellKind];
							this.hintTimer = 1;
							this.handleAttack();
						}
						else
						{
							player.showMessage("\u9b54\u6cd5\u4e0d\u8db3" , 500);
						}
					}
					break;
				case 57:
					openMainMenu2();
					this.confirmAction = 1;
					break;
				default:
					break;
				}
				break;
			case 12:
				gameState = 3;
				screenState = 11;
				break;
			case 14:
				if(keyCode != -20 && keyCode != -22 && keyCode != -21 && keyCode != -11)
				{
					break;
				}
				closeDialog();
				break;
			case 16:
				this.mainMenu.onKey(keyCode);
				if(keyCode != -21 && keyCode != -11)
				{
					break;
				}
				this.mainMenu = null;
				screenState = 11;
				break;
			case 17:
				// visibleRows doubles as the mode: 3 means the panel handles keys, 7 means the
				// cursor list is shown. Key -22 toggles between them.
				if(this.menuCursor.visibleRows == 3)
				{
					if(keyCode == -1 || keyCode == -6)
					{
						this.menuPanel.onKey(keyCode);
					}
					if(keyCode == -5 || keyCode == 53 || keyCode == -20)
					{
						applySelection(this.menuPanel, 0, this.menuPanel.getSelectedIndex());
					}
				}
				if(keyCode == -22)
				{
					if(this.menuCursor.visibleRows == 7)
					{
						this.menuCursor.visibleRows = 3;
						this.menuCursor.firstRow = 7;
						this.menuPanel.show();
						break;
					}
					this.menuCursor.visibleRows = 7;
					this.menuCursor.firstRow = 0;
					this.menuCursor.show();
					break;
				}
				if(keyCode != -21 && keyCode != -11)
				{
					break;
				}
				this.menuCursor = null;
				this.menuPanel = null;
				screenState = 16;
				this.mainMenu.show();
				break;
			case 18:
				this.gameMenu.onKey(keyCode);
				if(keyCode != -21 && keyCode != -11)
				{
					break;
				}
				this.gameMenu = null;
				screenState = 11;
				break;
			case 24:
				if(this.buyMenu != null)
				{
					this.buyMenu.onKey(keyCode);
					if(keyCode != -21 && keyCode != -11)
					{
						break;
					}
					if(this.buyMenu.labels.equals(lookDropItems))
					{
						this.bagMenu.show();
					}
					else if(this.buyMenu.labels.equals(equipMenuItems))
					{
						this.equipMenu.show();
					}
					else if(this.buyMenu.labels.equals(shopMenuItems))
					{
						this.itemMenu.show();
					}
					else if(this.buyMenu.labels.equals(sellMenuItems))
					{
						this.bagMenu.show();
					}
					this.buyMenu = null;
					break;
				}
				// heroPlaced selects the shop list (itemMenu) instead of the equipment list.
				if(!this.heroPlaced)
				{
					if(this.equipMenu.isActive())
					{
						if(keyCode == -5)
						{
							this.bagMenu.show();
						}
						this.equipMenu.onKey(keyCode);
					}
				}
				else if(this.itemMenu.isActive())
				{
					this.itemMenu.onKey(keyCode);
				}
				if(this.bagMenu.isActive())
				{
					if(keyCode == 35)
					{
						// sort the bag by item id, empty slots last
						for (int i = 0; i < bagItems.length; i++)
						{
							// Empty slots hold -1, which would sort first; 127 is the largest byte
							// value, so for the sort they are marked with it and end up last.
							if (bagItems[i] == -1)
							{
								bagItems[i] = 127;
							}
						}
						// Selection sort that carries each count with its item. For example, items
						// {5,-1,2} become {5,127,2}, are sorted to {2,5,127}, then restored to
						// {2,5,-1}.
						for (int i = 0; i < bagItems.length - 1; i++)
						{
							byte minItem = bagItems[i];
							byte minCount = bagCounts[i];
							int minIndex = i;
							for (int j = i + 1; j < bagItems.length; j++)
							{
								if (bagItems[j] < minItem)
								{
									minItem = bagItems[j];
									minIndex = j;
									minCount = bagCounts[j];
								}
							}
							bagCounts[minIndex] = bagCounts[i];
							bagCounts[i] = minCount;
							bagItems[minIndex] = bagItems[i];
							bagItems[i] = minItem;
						}
						// Puts the empty-slot marker back after sorting.
						for (int i = 0; i < bagItems.length; i++)
						{
							if (bagItems[i] == 127)
							{
								bagItems[i] = -1;
							}
						}
						// The panel is rebuilt because its icons follow the old slot order.
						this.bagMenu = createTabPanel(0);
						this.refreshStats();
					}
					this.bagMenu.onKey(keyCode);
				}
				if(keyCode != -21 && keyCode != -11)
				{
					break;
				}
				// Leaving the bag releases its images and menus. Opening from the pause menu
				// (fromPause) returns to state 16; otherwise it returns to play.
				this.banner = null;
				this.frameImage = null;
				this.frameImage2 = null;
				this.bagMenu = null;
				this.equipMenu = null;
				this.itemMenu = null;
				this.heroPlaced = false;
				System.gc();
				if(this.mainMenu != null && !this.fromPause)
				{
					screenState = 11;
					this.mainMenu = null;
					break;
				}
				if(this.mainMenu != null && this.fromPause)
				{
					screenState = 16;
					this.mainMenu.show();
				}
				break;
			case 28:
				{
					if(this.skillPanel != null)
					{
						if(isConfirmKey(keyCode) && player.skillPoints > 0 && this.skillPanel.labels[0].compareTo(skillInfoLabels[0]) == 0)
						{
							player.skillPoints--;
							// A skill at -1 is raised twice, so a single point takes it from -1 to
							// 1. Spells need a level above 0 to be usable, so stopping at 0 would
							// leave the spell locked.
							if(levels[this.exitMenu.getSelectedIndex()] == -1)
							{
								levels[this.exitMenu.getSelectedIndex()]++;
							}
							levels[this.exitMenu.getSelectedIndex()]++;
							refreshSkillInfo();
						}
						if(keyCode != -21 && keyCode != -11)
						{
							break;
						}
						this.skillPanel = null;
						int selected = this.exitMenu.getSelectedIndex();
						rebuildSkillList();
						this.exitMenu.cursorSel = selected;
						this.exitMenu.show();
						break;
					}
					this.exitMenu.onKey(keyCode);
					// move through the skills in display order
					int order = 0;
					// tabOrder lists skill indices in display order. This finds the display
					// position of the current selection. For example, skill 3 sits at position 2,
					// so a down key moves to position 3 and selects skill 5.
					for(int i = 0 ; i < tabOrder.length ; i++)
					{
						if(tabOrder[i] == this.exitMenu.getSelectedIndex())
						{
							order = i;
						}
					}
					if((keyCode == -2 || keyCode == 4) && order > 0)
					{
						order--;
					}
					if((keyCode == -5 || keyCode == 6) && order < tabOrder.length - 1)
					{
						order++;
					}
					// Overrides whatever cursor move onKey made, so up and down always follow
					// tabOrder.
					this.exitMenu.cursorSel = tabOrder[order];
					if(keyCode != -21 && keyCode != -11)
					{
						break;
					}
					this.exitMenu = null;
					this.iconImage2 = null;
					this.progressIcon = null;
					System.gc();
					screenState = 16;
					this.mainMenu.show();
					break;
				}
			case 36:
				this.bottomOverlay.onKey(keyCode);
				if(keyCode == -21)
				{
					screenState = 18;
					this.bottomOverlay = null;
				}
				break;
			case 37:
				this.menuPanel2.onKey(keyCode);
				if(keyCode == -21)
				{
					screenState = 36;
					this.menuPanel2 = null;
				}
				break;
			case 38:
				this.roleMenu.onKey(keyCode);
				if(keyCode != -21 && keyCode != -11)
				{
					break;
				}
				this.roleMenu = null;
				screenState = 104;
				break;
			case 39:
				if(this.gameMenu != null)
				{
					if(keyCode != -21 && keyCode != -11)
					{
						break;
					}
					this.skin = null;
					screenState = 18;
					this.gameMenu.show();
					break;
				}
				if(this.mainMenu != null)
				{
					if(keyCode != -21 && keyCode != -11)
					{
						break;
					}
					this.skin = null;
					screenState = 16;
					this.mainMenu.show();
					break;
				}
				if(this.helpPanel != null)
				{
					if(keyCode != -21 && keyCode != -11)
					{
						break;
					}
					this.skin = null;
					screenState = 41;
					this.helpPanel.show();
					break;
				}
				if(keyCode != -21 && keyCode != -11)
				{
					break;
				}
				// Turns the setting off and saves it before returning to play.
				flagBytes[2] = 0;
				this.autoAdvance = false;
				this.saveSettings();
				if(this.skin != null)
				{
					this.skin = null;
				}
				screenState = 11;
				break;
			case 41:
				this.helpPanel.onKey(keyCode);
				if(keyCode != -21 && keyCode != -11)
				{
					break;
				}
				this.helpPanel = null;
				System.gc();
				screenState = 104;
				break;
			case 42:
				if(keyCode != -21 && keyCode != -11)
				{
					break;
				}
				screenState = 11;
				break;
			case 43:
				this.aboutPanel.onKey(keyCode);
				if(keyCode != -21 && keyCode != -11)
				{
					break;
				}
				this.aboutPanel = null;
				System.gc();
				screenState = 11;
				break;
			case 48:
				this.menu.onKey(keyCode);
				if(keyCode != -21 && keyCode != -11 || this.menu == null)
				{
					break;
				}
				this.menu = null;
				System.gc();
				screenState = 104;
				break;
			case 49:
				this.menu.onKey(keyCode);
				if(keyCode != -21 && keyCode != -11)
				{
					break;
				}
				screenState = 18;
				if(this.menu != null)
				{
					this.menu = null;
					System.gc();
					screenState = 18;
					this.gameMenu.show();
				}
				break;
			case 50:
				this.dialogBox.onKey(keyCode);
				if(keyCode != -21 && keyCode != -11)
				{
					break;
				}
				this.dialogBox = null;
				screenState = 38;
				this.roleMenu.show();
				break;
			case 52:
				if(keyCode == -21)
				{
					this.restoreState();
				}
				break;
			case 53:
				this.miniPanel.onKey(keyCode);
				if(keyCode != -21 && keyCode != -11)
				{
					break;
				}
				this.miniPanel = null;
				screenState = 11;
				break;
			case 55:
				if(keyCode != -20 && keyCode != -6 && keyCode != 56)
				{
					break;
				}
				// Steps through listItems one page per key. After the last page, play resumes and
				// the background image is released.
				++this.frameCounter;
				if(this.frameCounter >= this.listItems.length)
				{
					defaultMode = 12;
					gameState = 3;
					screenState = 11;
					this.currentBackground = null;
					System.gc();
				}
				break;
			case 56:
				this.extraPanel.onKey(keyCode);
				if(keyCode != -21 && keyCode != -11)
				{
					break;
				}
				this.extraPanel = null;
				screenState = 11;
				break;
			case 60:
				switch(keyCode)
				{
				case 35:
					if(this.confirmAction == 1)
					{
						screenState = 11;
						this.confirmAction = 0;
						break;
					}
					if(this.confirmAction == 2)
					{
						screenState = 11;
						// Declining the revive ends the run and cuts gold to two-thirds with
						// integer division. For example, 100 gold becomes 66.
						player.status = 0;
						loadScript(imageLoader, "/end.s");
						if(this.mainMenu != null)
						{
							this.mainMenu = null;
						}
						if(player.gold > 0)
						{
							player.gold = player.gold * 2 / 3;
						}
						this.confirmAction = 0;
						((Canvas)this).repaint();
					}
					break;
				case 42:
					if(this.confirmAction == 1)
					{
						// The purchase completes only when sendSms returns true. Otherwise the
						// confirm screen stays up.
						if(sendSms("10000000",
								new StringBuffer().append("SMS_CODE_PLACEHOLDER").append(keySuffix).toString()))
						{
							int slot = findBagSlot(slotIndexMap[this.itemMenu.getSelectedIndex()], false);
							if(slot >= 0)
							{
								bagCounts[slot] = 0;
							}
							refreshStats();
							this.buyMenu = null;
							this.itemMenu.show();
							screenState = 11;
							this.confirmAction = 0;
						}
						break;
					}
					if(this.confirmAction == 2 && sendSms("10000000",
							new StringBuffer().append("SMS_CODE_PLACEHOLDER").append(keySuffix).toString()))
					{
						// Revive restores full HP and clears busy so the player can act again.
						player.curHp = player.maxHp;
						player.busy = 0;
						screenState = 11;
						this.confirmAction = 0;
						((Canvas)this).repaint();
					}
					break;
				default:
					break;
				}
				break;
			case 101:
				this.backgroundImage = mainLoader.loadImage("/m2.png");
				screenState = 104;
				break;
			case 102:
				if(this.phase == 2 || this.phase == 0)
				{
					this.alertPanel.onKey(keyCode);
					if(keyCode != -21 && keyCode != -11)
					{
						// scroll the text three lines at a time
						if(keyCode == -1)
						{
							this.alertPanel.autoScroll = false;
							// Scrolls up three lines only when at least three are above, so the
							// offset never goes below 0.
							if(this.alertPanel.scrollOffset >= 3)
							{
								this.alertPanel.scrollOffset -= 3;
							}
						}
						else if(keyCode == -6)
						{
							this.alertPanel.autoScroll = false;
							if(this.alertPanel.scrollOffset <= this.alertPanel.maxScroll)
							{
								this.alertPanel.scrollOffset += 3;
							}
						}
						else
						{
							this.alertPanel.autoScroll = false;
						}
					}
					else
					{
						this.alertPanel = null;
						screenState = 41;
					}
				}
				((Canvas)this).repaint();
				((Canvas)this).serviceRepaints();
				break;
			case 104:
				switch(keyCode)
				{
				case -22:
				case -20:
				case 53:
					// mainMenuIndex runs 0 to 3.
					switch(this.mainMenuIndex)
					{
					case 0:
						showRoleSelect();
						screenState = 38;
						break;
					case 1:
						{
							int count = helpMenuItems.length;
							String[] items = new String[count];
							for(int i = 0 ; i < count ; ++i)
							{
								items[i] = helpMenuItems[i];
							}
							this.helpPanel = new IconGrid(null , items , 22 , 100 , count , 1 , 70 , true , true);
							this.helpPanel.centerX();
							this.helpPanel.show();
							this.helpPanel.setVisible(true);
							screenState = 41;
							break;
						}
					case 2:
						{
							int count = musicMenuItems.length;
							String[] items = new String[count];
							for(int i = 0 ; i < count ; ++i)
							{
								items[i] = musicMenuItems[i];
							}
							this.menu = new IconGrid(null , items , 22 , 100 , count , 1 , 90 , true , true);
							this.updateLabel();
							this.menu.centerX();
							this.menu.show();
							this.menu.setVisible(true);
							screenState = 48;
							break;
						}
					case 3:
						// Index 3 stops audio and sets screenState to -1. The return skips the
						// repaint below.
						audio.stopPlayer(0);
						screenState = -1;
						return;
					default:
						break;
					}

					if(screenState != -1)
					{
						this.repaintScreen();
					}
					break;
				case -6:
				case 56:
					// Moving down from 3 wraps to 0.
					if(this.mainMenuIndex > 2)
					{
						this.mainMenuIndex = 0;
						break;
					}
					++this.mainMenuIndex;
					break;
				case -1:
				case 50:
					// Moving up from 0 wraps to 3.
					if(this.mainMenuIndex < 1)
					{
						this.mainMenuIndex = 3;
						break;
					}
					--this.mainMenuIndex;
					break;
				case 42:
					this.onPause();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
}
