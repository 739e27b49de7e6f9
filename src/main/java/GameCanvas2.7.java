import javax.microedition.io.Connector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameCanvas2 extends GameCanvas implements Runnable, CommandListener, GameListener
{
	Downloader connection;

	static final String[] useDropItems = { "使用", "丢弃", };


	static final String[] unequipDropItems = { "卸下", "丢弃", };


	static final String[] buyItems = { "买进", "取消" };


	static final String[] sellItems = { "卖出", "取消" };

	static final String[] upgradeLabels = { "可以升级", "最高级别", "暂时不能升级" };



	static final int[] statIndices = { 3, 4, 5, 6, 7, 8, 9 };

	static byte screenState;

	byte defaultMode;
	static final byte MAX_MP = 56;

	public static boolean busyFlag;
	public static boolean dirtyFlag;

	public static boolean downKey;
	public static boolean downPressed;

	public static boolean actionKey;


	static Unit player;

	// Applies an item's stat bonuses; a negative sign removes them again
	private void applyItemEffect(int index, int sign, int itemIndex)
	{
		byte itemLevel = bagCounts[itemIndex];
		if (sign < 0)
		{
			itemLevel = bonusTable[itemIndex];
		}
		if (getLevelStat(index, 1, 0) == 0)
		{
			restoreHp(sign * getLevelStat(index, 4, itemLevel));
			restoreEnergy(sign * getLevelStat(index, 5, itemLevel));
			restoreStamina(sign * getLevelStat(index, 9, itemLevel));
		}
		else
		{
			player.maxHp += (sign * getLevelStat(index, 4,
					itemLevel));
			player.maxMana += (sign * getLevelStat(index, 5,
					itemLevel));
			player.energy += (sign * getLevelStat(index, 9,
					itemLevel));
		}
		player.spawnX += (sign * getLevelStat(index, 6,
				itemLevel));
		player.spawnY += (sign * getLevelStat(index, 7,
				itemLevel));
		player.dirX += (sign * getLevelStat(index, 8,
				itemLevel));
		// Only the upper bound is clamped; removing a bonus can push dirX down without limit.
		if (player.dirX > 100)
		{
			player.dirX = 100;
		}
	}
	int cellWidth;
	int cellHeight;
	int cursorIndex;
	boolean blocked;
	boolean canFlee;
	int stepCount;
	String[] itemNames;
	String[] armValues;
	String[] itemTitles;
	String[] itemNotes;
	boolean heroPlaced;
	int turnCount;
	static byte[] bagCounts;
	static byte[] bonusTable = new byte[gridCols];
	static byte[] levels;
	IconGrid messageBox;
	IconGrid menuSub;
	IconGrid buyMenu;
	IconGrid skillPanel;
	IconGrid bagMenu;
	IconGrid equipMenu;
	IconGrid exitMenu;
	int scrollOffset;
	public static int gameState;
	private void showItemDetails()
	{
		int i;
		i = exitMenu.getSelectedIndex();
		if (itemNotes[i].length() > 1)
		{
			String text = "";
			text += itemNotes[i];
			String[] words = new String[1];

			words[0] = describeStatus(i);
			skillPanel = new IconGrid(itemTitles[i] + "\n"
					+ text, words, 0, 0, words.length, 1,
					100, true, true);
			skillPanel.labelColor = 0xffffff;
			skillPanel.setVisible(true);
			skillPanel.centerY();
			skillPanel.selected = -1;
			skillPanel.show();
		}
		else
		{
			String string2 = "";
			String[] words = null;
			if (levels[i] > 0)
			{
				words = new String[1];
				words[0] = describeStatus(i);
				string2 += skillInfoLabels[1] + ":"
						+ levels[i] + "\n";
			}
			else
			{
				words = new String[2];
				words[0] = describeStatus(i);
				words[1] = skillInfoLabels[0] + ":"
						+ getRawStat(i, 3);
			}


			if (getRawStat(i, 5) > 0)
			{
				string2 += skillInfoLabels[3] + ":"
						+ getRawStat(i, 5);
			}
			// Only values up to 4 pick a label, with zero or less sharing label 4; larger values
			// add no line.
			int romTotal = getRawStat(i, 8);
			if (romTotal <= 0 && getRawStat(i, 6) > 0)
			{
				string2 += "\n"
						+ skillInfoLabels[4] + ":"
						+ getTotalValue(i);
			}
			else if (romTotal == 1 && getRawStat(i, 6) > 0)
			{
				string2 += "\n"
						+ skillInfoLabels[5] + ":"
						+ getTotalValue(i);
			}
			else if (romTotal == 2 && getRawStat(i, 6) > 0)
			{
				string2 += "\n"
						+ skillInfoLabels[6] + ":"
						+ getTotalValue(i);
			}
			else if (romTotal == 3 && getRawStat(i, 6) > 0)
			{
				string2 += "\n"
						+ skillInfoLabels[7] + ":"
						+ getTotalValue(i);
			}
			else if (romTotal == 4 && getRawStat(i, 6) > 0)
			{
				string2 += "\n"
						+ skillInfoLabels[8] + ":"
						+ getTotalValue(i);
			}





			skillPanel = new IconGrid(itemTitles[i] + "\n"
					+ string2, words, 0, 0, words.length, 1,
					100, true, true);

			skillPanel.labelColor = 0xffffff;
			skillPanel.setVisible(true);
			skillPanel.centerY();
			skillPanel.selected = -1;
			skillPanel.show();
		}
	}


	private String describeStatus(int i)
	{
		// The player-level requirement is checked before the max-level test, so an under-level
		// skill reports "cannot upgrade" even when maxed.
		if (player.level < getRawStat(i, 3))
		{
			return upgradeLabels[2];
		}
		else if (levels[i] >= getRawStat(i, 4))
		{
			return upgradeLabels[1];
		}
		int requiredSkill = getRawStat(i, 2);
		// 999 marks a skill with no prerequisite; any other value indexes levels.
		if (requiredSkill == 999)
		{
			return upgradeLabels[0];
		}
		else if (levels[requiredSkill] > 0)
		{
			return upgradeLabels[0];
		}
		else
		{
			return upgradeLabels[2];
		}

	}

	/**
	 * Compounds the base value by the growth percent once per level above 1, truncating each step;
	 * base 100, growth 10, level 3 gives 110, then 121. Levels 0 and 1 return the base unchanged.
	 */
	public int getTotalValue(int i)
	{
		int v = getRawStat(i, 6);
		for (int r = 1; r < levels[i]; r++)
		{
			v = v * (100 + getRawStat(i, 7)) / 100;
		}
		return v;
	}

	private void showTradeMenu(int i)
	{
		String[] menuItems = null;
		byte level = 0;
		int divisor = 1;
		if (bagMenu.isActive())
		{

			if (!heroPlaced)
			{
				menuItems = useDropItems;
			}
			else
			{
				divisor = 2;
				menuItems = sellItems;
			}
			level = bagCounts[bagMenu.getSelectedIndex()];
		}
		else
		{

			if (!heroPlaced)
			{
				menuItems = unequipDropItems;
				level = bonusTable[equipMenu.getSelectedIndex()];
			}
			else
			{
				menuItems = buyItems;
			}
		}

		String string2 = "";
		// The first stat index is always read at level 0, the rest at the item's grade.
		for (int i1 = 0; i1 < statIndices.length; i1++)
		{
			int n2 = 0;
			if (i1 == 0)
			{
				n2 = getLevelStat(i, statIndices[i1], 0);
			}
			else
			{
				n2 = getLevelStat(i, statIndices[i1], level);
			}
			if (n2 > 0)
			{
				string2 = string2 + statLabels[statIndices[i1] - 3]
						+ ":" + n2 + "\n";
			}
		}

		if (string2.length() <= 1)
		{
			string2 = armValues[i];
		}
		else
		{
			// Drops the trailing newline left by the loop.
			string2 = string2.substring(0, -1 + string2.length());
		}
		String word = null;
		String[] words = { "青铜装备", "水晶装备", "黄金装备", "暗金装备", };

		if (!heroPlaced)
		{
			if (level == 0)
			{
				word = itemNames[i] + '\n' + string2;
			}
			else
			{
				// words[level - 1] assumes a grade of 1 to 4.
				word = itemNames[i] + '\n'
						+ words[level - 1] + '\n'
						+ string2;
			}
		}
		else
		{
			if (level == 0)
			{
				word = itemNames[i] + "\n价格:"

						+ getLevelStat(i, 2, level)
						/ divisor + "金币" + '\n'
						+ string2;
			}
			else
			{
				word = itemNames[i]
						+ "\n" + words[level - 1]
						+ '\n'
						+ "价格:"
						+ getLevelStat(i, 2, level)
						/ divisor
						+ "金币"
						+ '\n'
						+ string2;
			}
		}
		buyMenu = new IconGrid(word, menuItems, 0, 3, 2, 1,

				100, true, true);
		buyMenu.centerY();
		buyMenu.reset();
		buyMenu.alignment = 1;
		// The label colour follows the item grade.
		buyMenu.labelColor = buyMenu.colorOf(level);
		buyMenu.show();
	}

	public void restoreHp(int v)
	{
		player.curHp += v;
		if (player.curHp > player.maxHp)
		{
			player.curHp = player.maxHp;
		}
	}
	public void restoreStamina(int v)
	{
		// Stamina is restored only while the player is hidden.
		if (!player.visible)
		{
			player.reserveMana += v;
			if (player.reserveMana > player.energy)
			{
				player.reserveMana = player.energy;
			}

		}
	}

	public void restoreEnergy(int v)
	{
		player.mana += v;
		if (player.mana > player.maxMana)
		{
			player.mana = player.maxMana;
		}
	}

	public void repaintScreen()
	{
		repaint();
		// serviceRepaints blocks until the pending paint has run, so callers see the frame drawn.
		this.serviceRepaints();
	}
	public void repaintRegion(int n, int n2, int n3, int n4)
	{
		repaint(n, n2, n3, n4);
		this.serviceRepaints();
	}

	/**
	 * Runs only in state 5. Earlier flags win, so dirtyFlag overrides every other key. The player
	 * updates once per call even with no key held.
	 */
	public void updateKeys()
	{
		if (gameState != 5)
		{
			return;
		}
		if (dirtyFlag)
		{
			this.handleMove(3);
		}
		else
		{
			if (busyFlag)
			{
				this.handleMove(1);
			}
			else if (downPressed)
			{
				this.handleMove(2);
			}
			else if (downKey)
			{
				this.handleMove(4);
			}
			else if (actionKey)
			{
				stepCount++;
				turnCount++;
			}
		}
		player.update();
	}

	public boolean moveEnemy(final Unit lb)
	{
		lb.update();
		if (!lb.active)
		{
			return false;
		}
		// Distances are in whole cells; reacting needs 1 to 4 cells on one axis.
		int deltaX = Math.abs((lb.screenX - player.screenX))
				/ cellWidth;
		int deltaY = Math.abs((lb.screenY - player.screenY))
				/ cellHeight;
		byte savedDirection = lb.direction;

		if (deltaX <= 4 && deltaX > 0)
		{
			if (lb.screenX > player.screenX)
			{
				lb.setDirection(2);
			}
			else if (lb.screenX < player.screenX)
			{
				lb.setDirection(4);
			}

			// nextInt() may be negative, so the remainder runs from -2 to 2 and the test passes
			// about one time in six.
			if (GameCanvas.random.nextInt() % 3 == 1)
			{
				if (lb.spawnX > 0&&lb.curHp>=1000)
				{
					// Higher spawnX shortens the action: spawnX 100 gives 2000 - 200 = 1800.
					lb.startAction((byte) 2, 2000-lb.spawnX*2);

				}
			}
		}
		else if (deltaY <= 4 && deltaY > 0)
		{
			if (lb.screenY > player.screenY)
			{
				lb.setDirection(3);
			}
			else if (lb.screenY < player.screenY)
			{
				lb.setDirection(1);
			}


			if (GameCanvas.random.nextInt() % 2 == 1)
			{
				if (lb.spawnX > 0&&lb.curHp>=5000)
				{
					lb.startAction((byte) 2, 2000-lb.spawnX*2);
				}
			}
		}
		// Returns true only when the move is blocked, blocked is false, canFlee holds and
		// cursorIndex is positive; the caller acts on that.
		if (!canPlace(lb))
		{
			if (!blocked && canFlee)
			{
				if (cursorIndex > 0)
				{

					if (GameCanvas.random.nextInt() % 3 == 1)
					{
						if (lb.spawnX > 0)
						{
							lb.startAction((byte) 1, 200);
						}
					}

					return true;
				}
				// Restores the facing that was set before this step so the turn starts from it.
				lb.direction = savedDirection;
				maybeTurn(lb, 1);
				return false;
			}
			maybeTurn(lb, 1);
			if (canPlace(lb))
			{
				advanceAnimation(lb);
			}
		}
		else
		{

			advanceAnimation(lb);
		}
		if (lb.active)
		{
			maybeTurn(lb, 30);
		}
		return false;
	}


	/**
	 * Returns true only when both send and close succeed; if open fails, conn stays null and the
	 * result is false.
	 */
	public boolean sendSms(String num, String msg)
	{
		MessageConnection conn = null;
		boolean result = true;
		try
		{
			String address = "sms://" + num;

			conn = (MessageConnection) Connector.open(address);
			TextMessage message = (TextMessage) conn
					.newMessage(MessageConnection.TEXT_MESSAGE);

			message.setAddress(address);
			message.setPayloadText("LSO " + msg);

			conn.send(message);
		}
		catch (Throwable t)
		{
			result = false;
		}

		if (conn != null)
		{
			try
			{
				conn.close();
				return result;
			}
			catch (Exception e)
			{
				return false;
			}
		}

		return false;
	}
	private void resetGame()
	{
		scrollOffset = 0;
		pendingText = "";
		messageBox = null;
		menuSub = null;
		gameState = 3;
		// Toggles between defaultMode and screen 11.
		if (screenState == defaultMode)
		{
			screenState = 11;
		}
		else
		{
			screenState = defaultMode;
		}
		repaintScreen();
	}
	public byte confirmAction = 0;


	String pendingText = "";
	long lastTime;


	public void drawPrompt(Graphics graphics)
	{
		final int width = 176;
		final int height = 208;
		// The layout assumes a fixed 176x208 screen; anchor 33 is HCENTER | BOTTOM, so each y is
		// the text's baseline row.
		graphics.setColor(0x733e);
		graphics.fillRect(5, 5, width - 10, height - 10);
		graphics.setColor(0x6dcff6);
		graphics.fillRect(8, 8, width - 16, height - 16);
		graphics.setColor(0xff0000);
		if (confirmAction == 1)
		{
			graphics.drawString("金币不够？不想回城？", width / 2, height / 2 - 65, 33);
			graphics.drawString("按*键可发送短信", width / 2, height / 2 - 45, 33);
			graphics.drawString("立刻购买你需要的物品.", width / 2, height / 2 -25, 33);
			graphics.drawString("短信资费: 1元/条.", width / 2, height / 2 -5, 33);
			graphics.drawString("按#键取消并返回游戏", width / 2, height / 2 +15, 33);
		}
		else if (confirmAction == 2)
		{
			graphics.drawString("刚才的地图再跑一遍？烦！", width / 2, height / 2 - 65, 33);
			graphics.drawString("按*键可发送短信", width / 2, height / 2 -45, 33);
			graphics.drawString("从原地复活继续杀怪.", width / 2, height / 2 -25, 33);
			graphics.drawString("短信资费: 1元/条.", width / 2, height / 2 -5, 33);
			graphics.drawString("按#键取消并退出游戏", width / 2, height / 2 +15, 33);
		}
		graphics.drawString("加入qq群12345678", width / 2, height / 2 +40, 33);
		graphics.drawString("有机会获取更多游戏!", width / 2, height / 2 + 56, 33);
	}

 
}
