/*
 * Runs a turn-based battle screen. onActiveChanged loads the map, sprites and music, then places
 * the units that addActor queued. update advances one tick at a time: notice banners first, then
 * open dialogs, queued event text and message pages, and only then turn logic. Each turn picks the
 * unit with the most remaining speed; updateCommand or enemyAct chooses an action, and
 * selectTargets fills actors and resultTypes and sets phase 1 to 3. update then plays the effect
 * frames, applies the result, and waits in phase 4 until each actor's animation finishes. When one
 * side has no ready units, endBattle posts results; paint draws everything and consumes the
 * screen-effect state codes the frames emit.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 战斗界面状态，负责指令选择、效果动画和战斗结算。
 */
public final class BattleScreen extends GameState {
	/**
	 * Screen-effect code set from effect frames and consumed by paint: 2 shakes the background
	 * through flashPattern, 3 to 6 paint a one-frame colour overlay, 7 to 10 toggle a flashing
	 * fill colour, and 11 and 12 toggle clipMode; frame counts paints since the last setState.
	 */
	private int state;
	private int frame;
	/**
	 * Item kinds offered under the item command, passed to GameData.collectOwnedItems.
	 */
	private static final short[] battleItemKinds = {0, 1, 2, 3, 4, 5};
	public String mapId;
	private byte[] mapData;
	private int mapWidth;
	private int mapHeight;
	/**
	 * Text shown one entry per update once the message box is empty; if any are queued at
	 * activation, 4.mid plays, and battleMusicOn switches to 1.mid after they drain.
	 */
	public RingBuffer pendingEvents = new RingBuffer(20);
	/**
	 * Lines shown one at a time after one side is wiped out, before endBattle runs.
	 */
	public RingBuffer pendingDialogs = new RingBuffer(20);
	private RingBuffer units = new RingBuffer(10);
	/**
	 * enemyCount counts units whose enemy flag is false, and playerCount counts units whose flag
	 * is true (see addActor); update moves units in and out of these counts as they fall or
	 * recover.
	 */
	private int enemyCount;
	private int playerCount;
	private Vector commandItems = new Vector();
	private Vector skillTargets = new Vector();
	private Vector itemTargets = new Vector();
	private Vector unitTargets = new Vector();
	/**
	 * Y coordinate shared by all four menu columns, placing them four text lines above the bottom
	 * edge.
	 */
	private final short menuOffset = (short) (GameConfig.viewHeight - 4 * GameConfig.lineHeight - 5);
	/**
	 * Columns in depth order: commands, skills, items and target units. Each short row is that
	 * column's MenuList layout.
	 */
	private MenuList cursorMenu = new MenuList(new Vector[]{commandItems, skillTargets, itemTargets, unitTargets}, new short[][]{{34, 4, 0, 1, 1, 4, menuOffset}, {228, 4, 0, 1, 0, 6, menuOffset}, {228, 4, 0, 1, 0, 6, menuOffset}, {127, 3, 0, 1, 0, 45, menuOffset}});
	private int barHeight = 57;
	/**
	 * Coordinate pairs grouped by side size n, starting at pair index n*n-n: one unit uses index
	 * 0, two use 2 and 4, three use 6, 8 and 10. Enemy units are placed from this table and the
	 * others from enemySlots.
	 */
	private short[] playerSlots = {48, 166, 70, 133, 70, 195, 70, 131, 48, 166, 70, 197};
	private short[] enemySlots = {189, 166, 175, 133, 175, 195, 175, 131, 189, 166, 175, 197};
	/**
	 * Unit whose command is being chosen or whose action is running; null between turns, and
	 * setPhase clears it.
	 */
	private Fighter currentUnit;
	/**
	 * Unit picked for the current turn; it is the attacker or caster that attackOne, attackAll and
	 * useItem apply.
	 */
	private Fighter selectedUnit;
	private boolean escaped;
	private boolean ended;
	/**
	 * 0 choosing or between turns, 1 attack, 2 magic, 3 item, 4 waiting for target animations to
	 * finish.
	 */
	private int phase;
	private int skillId;
	private RingBuffer notices = new RingBuffer(30);
	private RingBuffer messages = new RingBuffer(20);
	private String banner;
	/**
	 * Targets of the current action. resultTypes runs parallel to it and has four entries, so at
	 * most four targets fit.
	 */
	private Vector actors = new Vector(4);
	/**
	 * Per target: 0 miss, 1 normal hit, 2 critical by an enemy unit, 3 critical by a hero.
	 */
	private int[] resultTypes = new int[4];
	private String nextMusic;
	/**
	 * Remembered cursor per hero (index in host.fighters) and per menu column, rebuilt on each
	 * activation.
	 */
	private int[][] actionMatrix;
	/**
	 * Five dx,dy background offsets, one pair per paint while state is 2.
	 */
	private static byte[] flashPattern = {-2, -2, 2, -2, -2, 2, 2, -2, 0, 0};
	/**
	 * Current effect frame: 5 bytes per layer, giving the effectNames index, tile, dx, dy and draw
	 * pass.
	 */
	private byte[] effectData;
	/**
	 * effectMode and effectType come from GameData.getEffectWidth and getEffectHeight and choose
	 * the anchor in renderEffect.
	 */
	private int effectMode;
	private int effectType;
	/**
	 * Ticks left for the current banner; a new notice is polled only when it reaches 0.
	 */
	private int bannerTimer;
	private int tick;
	private int effectFrame;
	private boolean battleMusicOn;
	private boolean flashing;
	private int flashColorState;
	/**
	 * 0 draws all units, 1 hides selectedUnit, 2 hides every unit on selectedUnit's side.
	 */
	private int clipMode;
	/**
	 * 0 manual commands, 1 auto-attack the first living enemy, 2 auto-escape; keys 8 and 10 toggle
	 * it.
	 */
	private int commandMode;
	/**
	 * Progress through the revive prompt in update, from 0 to 4.
	 */
	private int reviveStep;
	/**
	 * Side sizes frozen at activation, so effect anchors keep using the original slot layout as
	 * live counts change.
	 */
	private int playerCountAtStart;
	private int enemyCountAtStart;
	/**
	 * Indexed by hero index; gives that hero's normal attack animation id, and the id plus 1 is
	 * the critical one.
	 */
	private int[] cmdOffsets = {0, 8, 6, 8, 4, 6, 4};
	/**
	 * Set on activation so drawBackground renders the tile map to the offscreen image once.
	 */
	private boolean mapDirty;
	/**
	 * Names of effect sheets loaded by preloadEffects, so unloadEffects removes only those.
	 */
	private RingBuffer loadedEffects = new RingBuffer(12);
	/**
	 * effectStarted marks that the running animation's sheets were prepared; effectPending marks
	 * that selectTargets already preloaded them.
	 */
	private boolean effectStarted;
	private boolean effectPending;
	/**
	 * Counts ticks of an attack's run-up; effect frames in phase 1 start once it reaches 5.
	 */
	public int runUpTick;

	/**
	 * Fills the command column with the four command labels and their int values, and sets the
	 * menu padding.
	 */
	public BattleScreen(ScriptEngine gameScreen) {
		super(gameScreen);
		GameUtil.fillList(this.commandItems, new String[]{"\u653b\u51fb", "\u9b54\u6cd5", "\u7269\u54c1", "\u9003\u8dd1"}, null, new int[]{3, 1, 2, -1});
		this.cursorMenu.padding = 2;
	}

	/**
	 * Activating saves the current music, reads the map record, loads the status bars and each
	 * unit's sprite, lays out units and seeds their speed counters, then starts battle music.
	 * Deactivating frees those resources, clears the queues and counts, and restores the saved
	 * music. The flag changes blockCount, which update decrements after the battle ends.
	 */
	public final void onActiveChanged(boolean active) {
		if (active) {
			this.nextMusic = SoundManager.getInstance().currentName;
			SoundManager.getInstance().stop();
		}
		if (active) {
			// mapId is parsed as the record index into mapdata.bin, so it must be numeric.
			GameUtil.openStream("/mapdata.bin", Integer.parseInt(this.mapId));
			this.readMap(GameUtil.reader);
			GameUtil.closeStream();
		} else {
			this.mapData = null;
		}
		System.gc();
		if (active) {
			MenuList.style = 2;
			GameData.loadResourceSized("/other/32.png", "statebars", 61, 6);
		} else {
			MenuList.style = 0;
			GameData.removeResource("statebars");
		}
		for (int idx = 0; idx < this.units.count; ++idx) {
			Fighter unit = (Fighter) this.units.peekAt(idx);
			if (active) {
				if (unit.enemy) {
					// Enemy sprites load 2 frames, heroes 6.
					GameData.loadResourceFrames("/fighter.bin", unit.spriteName, 2);
				} else {
					GameData.loadResourceFrames("/fighter.bin", unit.spriteName, 6);
				}
			} else {
				GameData.removeResource(unit.spriteName);
			}
			System.gc();
		}
		if (active) {
			// Held until update sees the battle ended and the messages are read.
			++this.host.blockCount;
			this.actionMatrix = new int[4][4];
			this.setPhase(0, 0);
			this.notices.clear();
			this.messages.clear();
			this.mapDirty = true;
			int enemyIdx = 0;
			int playerIdx = 0;
			for (int idx = 0; idx < this.units.count; ++idx) {
				Fighter unit;
				if ((unit = (Fighter) this.units.peekAt(idx)).enemy) {
					// Enemy units take coordinates from playerSlots by the playerCount pattern;
					// with playerCount 3 they get pairs 6, 8 and 10, that is (70,131), (48,166)
					// and (70,197).
					int slot = this.playerCount * this.playerCount - this.playerCount + enemyIdx * 2;
					unit.sideIndex = enemyIdx;
					// With two units per side the rows become 0 and 2, and a lone unit gets row 1,
					// so units spread over rows 0 to 2.
					if (this.playerCount == 2 && enemyIdx == 1) {
						++enemyIdx;
					}
					unit.row = enemyIdx++;
					if (this.playerCount == 1) {
						unit.row = 1;
					}
					unit.setPosition(this.playerSlots[slot], this.playerSlots[slot + 1]);
					this.messages.add(new StringBuffer().append(unit.name).append("\u51fa\u73b0").toString());
				} else {
					int slot = this.enemyCount * this.enemyCount - this.enemyCount + playerIdx * 2;
					unit.sideIndex = playerIdx;
					if (this.enemyCount == 2 && playerIdx == 1) {
						++playerIdx;
					}
					unit.row = playerIdx++;
					if (this.enemyCount == 1) {
						unit.row = 1;
					}
					unit.setPosition(this.enemySlots[slot], this.enemySlots[slot + 1]);
				}
				// Refreshes buffs, then fills the remaining-speed counter (stat 10, sub 4) from
				// effective speed so the first turn order can be computed.
				unit.updateBuffs(true);
				unit.setStatValue(10, 4, unit.getEffectiveStat(10), true);
			}
			this.messages.add("\u8fdb\u5165\u6218\u6597");
			this.flashing = false;
			this.playerCountAtStart = this.playerCount;
			this.enemyCountAtStart = this.enemyCount;
			this.commandMode = 0;
		} else {
			this.pendingEvents.clear();
			this.pendingDialogs.clear();
			this.units.clear();
			this.playerCount = 0;
			this.enemyCount = 0;
			this.escaped = false;
			this.ended = false;
		}
		System.gc();
		if (active) {
			// When startX is 1, 2.mid plays and battleMusicOn stays false, so update never swaps
			// the music.
			if (this.host.startX == 1) {
				SoundManager.getInstance().play("2.mid", -1);
				this.battleMusicOn = false;
			} else {
				if (this.pendingEvents.count > 0) {
					SoundManager.getInstance().play("4.mid", -1);
				} else {
					SoundManager.getInstance().play("1.mid", -1);
				}
				this.battleMusicOn = true;
			}
		} else {
			if (this.nextMusic != null) {
				SoundManager.getInstance().play(this.nextMusic, -1);
			} else {
				SoundManager.getInstance().stop();
			}
		}
	}

	/**
	 * Also clears currentUnit and tick, so any phase change ends command entry for the current
	 * unit.
	 */
	private void setPhase(int phase, int skillId) {
		this.phase = phase;
		this.skillId = skillId;
		this.currentUnit = null;
		this.tick = 0;
	}

	private void setState(int state) {
		this.state = state;
		this.frame = 0;
	}

	/**
	 * Assigns slot as the unit's index in units, which selectTargets and findUnitIndex match
	 * against. Must be called before activation, which lays out and loads only the units already
	 * added.
	 */
	public final void addActor(Fighter unit) {
		unit.slot = this.units.count;
		if (unit.enemy) {
			++this.playerCount;
		} else {
			++this.enemyCount;
		}
		unit.ready = true;
		unit.dead = false;
		this.units.add(unit);
	}

	/**
	 * Rebuilds the list with living units of one side whose stunned flag equals ready; passing
	 * true selects fallen units for revive items. Each chosen unit's column is reset to 0.
	 */
	private void collectUnits(Vector selection, boolean enemy, boolean ready) {
		selection.removeAllElements();
		for (int idx = 0; idx < this.units.count; ++idx) {
			Fighter unit;
			if ((unit = (Fighter) this.units.peekAt(idx)).enemy == enemy && unit.stunned == ready && !unit.dead) {
				unit.column = 0;
				selection.addElement(unit);
			}
		}
	}

	/**
	 * Picks a random living, standing unit of one side, using the live count as the range.
	 * Example: target false with enemyCount 3 and a roll of 1 returns the slot of the second such
	 * hero. The count must match the eligible units, or a roll past them reaches the throw.
	 */
	private int findUnitIndex(boolean target) {
		int iterations;
		int randomIdx = GameUtil.randomInt(iterations = target ? this.playerCount : this.enemyCount);
		for (int idx = 0; idx < this.units.count; ++idx) {
			Fighter unit;
			if ((unit = (Fighter) this.units.peekAt(idx)).enemy == target && !unit.dead && !unit.stunned) {
				if (randomIdx == 0) {
					return unit.slot;
				}
				--randomIdx;
			}
		}
		throw new RuntimeException();
	}

	/**
	 * Returns the slot of the first living, standing unit of the given side, in units order.
	 */
	private int findFirstUnit(boolean target) {
		for (int idx = 0; idx < this.units.count; ++idx) {
			Fighter unit;
			if ((unit = (Fighter) this.units.peekAt(idx)).enemy == target && !unit.dead && !unit.stunned) {
				return unit.slot;
			}
		}
		throw new RuntimeException();
	}

	/**
	 * Pushes stage arguments to the host, sets battleResult and appends the result lines. On
	 * victory it totals experience and gold from enemy units not marked dead, rolls their drops,
	 * applies at most one level-up per hero, pays gold and adds dropped items.
	 */
	private void endBattle() {
		int experience = 0;
		int gold = 0;
		int idx = 0;
		// The first stage push fires on escape, on victory or when startY is 0; the second fires
		// on any defeat that is not an escape.
		if (this.escaped || this.enemyCount > 0 || this.host.startY == 0) {
			this.host.pushArgs(new String[]{"stage", String.valueOf(4), "0"}, true);
		}
		if (!this.escaped && this.enemyCount == 0) {
			this.host.pushArgs(new String[]{"stage", String.valueOf(0), String.valueOf(2)}, true);
		}
		if (this.escaped) {
			this.host.battleResult = 0;
			this.messages.add("\u9003\u79bb\u6218\u6597");
		} else {
			// Victory means at least one hero is still counted when the battle ends.
			if (this.enemyCount > 0) {
				this.host.battleResult = 1;
				this.messages.add("\u654c\u4eba\u5168\u706d\uff0c\u6218\u6597\u80dc\u5229");
				SoundManager.getInstance().play("3.mid", 1);
				IntStack drops = new IntStack(20);
				for (idx = 0; idx < this.units.count; ++idx) {
					Fighter unit;
					// Units marked dead (fled) give nothing; defeated ones are only stunned and
					// still count.
					if ((unit = (Fighter) this.units.peekAt(idx)).enemy && !unit.dead) {
						experience += unit.getStatValue(1, 0);
						gold += unit.getStatValue(18, 0);
						int i = 0;
						// items holds id and percent-chance pairs; each pair is rolled once.
						while (unit.items != null && i < unit.items.length) {
							if (GameUtil.randomInt(100) < unit.items[i + 1]) {
								drops.push(unit.items[i]);
							}
							i += 2;
						}
					}
				}
				this.messages.add(new StringBuffer().append("\u83b7\u5f97\u7ecf\u9a8c").append(experience).append("\u70b9").toString());
				for (idx = 0; idx < this.units.count; ++idx) {
					Fighter unit;
					if (!(unit = (Fighter) this.units.peekAt(idx)).enemy) {
						// levelBefore is the current level plus one, so it is the level a level-up
						// would reach.
						int levelBefore = unit.getStatValue(0, 0) + 1;
						int[] levelUpStats = GameData.levelTable[unit.index - 1];
						// A row starts with its first level, followed by 8 values per level.
						// Example: first level 3 with 17 entries gives maxLevel 3-1+16/8 = 4.
						// Experience is added only below that cap.
						int maxLevel = levelUpStats[0] - 1 + (levelUpStats.length - 1) / 8;
						if (unit.getStatValue(0, 0) < maxLevel) {
							unit.setStatValue(1, 4, experience, false);
						}
						// A threshold crossing raises the level by one; the surplus is kept modulo
						// the old threshold, and stat 1 sub 0 takes the next threshold from the
						// row.
						if (unit.getStatValue(1, 4) >= unit.getStatValue(1, 0)) {
							// Example: first level 3 and new level 4 give offset (4-3)*8+1 = 9, so
							// entries 9 to 16 feed stats 1, 2, 4 and 6 to 10.
							int statOffset = (levelBefore - levelUpStats[0]) * 8 + 1;
							unit.setStatValue(0, 0, levelBefore, true);
							unit.setStatValue(1, 4, unit.getStatValue(1, 4) % unit.getStatValue(1, 0), true);
							unit.setStatValue(1, 0, levelUpStats[statOffset], true);
							unit.setStatValue(2, 0, levelUpStats[statOffset + 1], false);
							unit.setStatValue(4, 0, levelUpStats[statOffset + 2], false);
							unit.setStatValue(6, 0, levelUpStats[statOffset + 3], false);
							unit.setStatValue(7, 0, levelUpStats[statOffset + 4], false);
							unit.setStatValue(8, 0, levelUpStats[statOffset + 5], false);
							unit.setStatValue(9, 0, levelUpStats[statOffset + 6], false);
							unit.setStatValue(10, 0, levelUpStats[statOffset + 7], false);
							// Recomputes each derived value in slot 3 as (base + bonus) * percent
							// / 100 after the new base stats.
							for (int statIdx = 2; statIdx < unit.stats.length; ++statIdx) {
								int[] statBlock;
								(statBlock = unit.stats[statIdx])[3] = (statBlock[0] + statBlock[1]) * statBlock[2] / 100;
							}
							// A level-up refills HP and MP to the new maximums and clears the
							// fallen flag.
							unit.setStatValue(3, 0, unit.getStatValue(2, 3), true);
							unit.setStatValue(5, 0, unit.getStatValue(4, 3), true);
							unit.stunned = false;
							this.messages.add(new StringBuffer().append(unit.name).append("(\u7b49\u7ea7\u63d0\u5347").toString());
							short[] levelUpSkills;
							int currentLevel = unit.getStatValue(0, 0);
							// levelSkills rows are level and item-id pairs; every pair matching
							// the new level grants that skill.
							for (int idx2 = 0; idx2 < (levelUpSkills = GameData.levelSkills[unit.index]).length; idx2 += 2) {
								if (levelUpSkills[idx2] == currentLevel) {
									Item skill;
									this.host.setSkill(unit.index, true, (skill = GameData.findItem(levelUpSkills[idx2 + 1])).id);
									this.messages.add(new StringBuffer().append("\u4e60\u5f97(").append(skill.name).toString());
								}
							}
						}
					}
				}
				this.host.money += gold;
				this.messages.add(new StringBuffer().append("\u83b7\u5f97\u91d1\u5e01").append(gold).append("\u679a").toString());
				for (idx = 0; idx < drops.size; ++idx) {
					Item droppedItem;
					this.messages.add(new StringBuffer().append("\u83b7\u5f97(").append((droppedItem = GameData.findItem(drops.get(idx))).name).toString());
					// Drops go to inventory only while the stored count is 8 or less; above that a
					// limit line is shown.
					if (droppedItem.count > 8) {
						this.messages.add("\u5df2\u8fbe\u8be5\u7269\u54c1\u4e0a\u9650");
					} else {
						GameData.addItemCount(droppedItem.id, 1);
					}
				}
			} else {
				this.host.battleResult = 0;
				this.messages.add("\u6211\u65b9\u5168\u706d\uff0c\u6218\u6597\u5931\u8d25");
			}
		}
	}

	/**
	 * Returns -1 when the fighter is not in host.fighters; callers use the result to index
	 * actionMatrix, so currentUnit must be a party member there.
	 */
	private int indexOfActor(Fighter which) {
		for (int idx = 0; idx < this.host.fighters.size(); ++idx) {
			if (this.host.fighters.elementAt(idx) == which) {
				return idx;
			}
		}
		return -1;
	}

	/**
	 * Runs only while no dialog is open. In manual mode it feeds input to cursorMenu and, on a
	 * confirm, fills the next column or hands the choice to selectTargets. The automatic modes
	 * skip the menu and either attack the first enemy or try to escape.
	 */
	private void updateCommand() {
		if (this.host.dialog.isClosed()) {
			if (this.commandMode == 0) {
				int action;
				// Fast scrolling is used on the top command row only.
				if (this.cursorMenu.depth == 0) {
					this.cursorMenu.fastScroll = true;
				} else {
					this.cursorMenu.fastScroll = false;
				}
				// A result of 2 is a confirm that acts on the selection; 3 only stores the cursor;
				// any non-zero result updates actionMatrix below.
				int changed = this.cursorMenu.handleInput();
				int menuDepth = this.cursorMenu.depth;
				action = this.cursorMenu.getColumn(menuDepth);
				int selectedIndex = this.cursorMenu.getCursor(menuDepth);
				Object selectedValue = this.cursorMenu.getSelectedItem(menuDepth);
				Fighter actor = this.currentUnit;
				int i;
				Item item;
				switch (action) {
					case 0:
						if (changed == 2) {
							switch (selectedIndex) {
								case 0:
									this.collectUnits(this.unitTargets, true, false);
									break;
								case 1:
									// A unit without skills gets pendingMoves 1 instead of an
									// empty skill list.
									if (this.currentUnit.skills.length < 1) {
										this.cursorMenu.pendingMoves = 1;
										break;
									}
									GameData.collectItems(this.currentUnit.skills, this.skillTargets, 3);
									for (i = 0; i < this.skillTargets.size(); ++i) {
										// A skill whose MP cost (effects[2]) exceeds current MP
										// (stat 5) gets column -1.
										if ((item = GameData.findItem(((ItemRef) this.skillTargets.elementAt(i)).index)).effects[2] > this.currentUnit.getStatValue(5, 0)) {
											item.column = -1;
										}
									}
									break;
								case 2:
									GameData.collectOwnedItems(battleItemKinds, this.itemTargets, 3);
									break;
								case 3:
									// Escape works only when startX is 1, with stat 13 as the
									// percent chance. Success zeroes enemyCount so the next turn
									// check ends the battle, and clearing currentUnit ends this
									// turn either way.
									if (this.host.startX == 1) {
										if (GameUtil.randomInt(100) < this.currentUnit.getEffectiveStat(13)) {
											this.escaped = true;
											this.enemyCount = 0;
										} else {
											this.notices.add("\u9003\u8dd1\u5931\u8d25");
										}
										this.currentUnit = null;
									}
									break;
								default:
									break;
							}
						}
						break;
					case 1:
					case 2:
						if (changed == 2) {
							int target;
							// Skill kinds are offset by 20. A target code above 3 picks enemy
							// units; codes 2 and 3 pick fallen heroes; an odd code means all
							// targets. Example: skill kind 23 gives 3, every fallen hero.
							if (action == 1) {
								target = (item = (Item) selectedValue).kind - 20;
							} else {
								target = (int) (item = (Item) selectedValue).kind;
							}
							this.collectUnits(this.unitTargets, target > 3, target == 2 || target == 3);
							this.cursorMenu.setMarked(this.cursorMenu.depth + 1, item.kind % 2 > 0);
							if (this.unitTargets.size() < 1) {
								this.cursorMenu.pendingMoves = 1;
							}
						}
						break;
					case 3:
						if (changed == 2) {
							int firstCursor;
							// The first column's cursor picks the command: 0 attack (command 1), 1
							// magic (2), 2 item (3).
							if ((firstCursor = this.cursorMenu.getCursor(0)) == 0) {
								this.selectTargets(1, ((Fighter) selectedValue).slot, false, 0);
							}
							if (firstCursor > 0) {
								item = (Item) this.cursorMenu.getSelectedItem(menuDepth - 1);
								int order;
								if (firstCursor == 1) {
									order = item.kind - 20;
								} else {
									order = (int) item.kind;
								}
								int index = ((Fighter) selectedValue).slot;
								// An odd code targets a whole side: -1 is currentUnit's side, -2
								// the opposite side.
								if (order % 2 == 1) {
									index = order > 3 ? -2 : -1;
								}
								this.selectTargets(firstCursor + 1, index, order == 2 || order == 3, item.id);
							}
						}
						break;
					default:
						break;
				}
				if (changed != 0) {
					int actorIndex = this.indexOfActor(actor);
					if (changed == 2) {
						byte itemIndex;
						// Column -1 marks an unusable skill and is clamped to 0 before being used
						// as a cursor index.
						if ((itemIndex = selectedValue instanceof Item ? ((Item) selectedValue).column : ((Fighter) selectedValue).column) < 0) {
							itemIndex = 0;
						}
						// Confirming a new entry resets the next column's cursor to 0;
						// re-confirming the remembered one restores that column's remembered
						// cursor.
						if (this.actionMatrix[actorIndex][action] != selectedIndex) {
							this.actionMatrix[actorIndex][action] = selectedIndex;
							this.cursorMenu.setCursor(itemIndex, 0);
						} else {
							this.cursorMenu.setCursor(itemIndex, this.actionMatrix[actorIndex][itemIndex]);
						}
					}
					if (changed == 3) {
						this.actionMatrix[actorIndex][action] = selectedIndex;
					}
				}
			} else {
				if (this.commandMode == 1) {
					this.selectTargets(1, this.findFirstUnit(true), false, 0);
				} else if (this.host.startX == 1) {
					if (GameUtil.randomInt(100) < this.currentUnit.getEffectiveStat(13)) {
						this.escaped = true;
						this.enemyCount = 0;
					} else {
						this.notices.add("\u9003\u8dd1\u5931\u8d25");
					}
					this.currentUnit = null;
				}
			}
		}
	}

	/**
	 * When startX is 1 the enemy may flee on its stat 13 roll. Otherwise it reads its skills
	 * script at skillCursor: 0 is a plain attack, a positive value a skill id, -1 flees, and -n
	 * picks one of the next n entries at random and skips past them. Example: skills {0,-2,5,7} at
	 * cursor 1 uses entry 2 or 3, the cursor moves to 3, then wraps to 0.
	 */
	private void enemyAct(Fighter enemy) {
		if (this.host.startX == 1 && GameUtil.randomInt(100) < enemy.getEffectiveStat(13)) {
			enemy.dead = true;
			this.notices.add(new StringBuffer().append(enemy.name).append("\u9003\u8d70\u4e86").toString());
		} else {
			int skillId = enemy.skills[enemy.skillCursor];
			int choiceCount;
			int index;
			if (skillId < 0) {
				if (skillId == -1) {
					enemy.dead = true;
					this.notices.add(new StringBuffer().append(enemy.name).append("\u9003\u8d70\u4e86").toString());
					return;
				}
				choiceCount = -skillId;
				index = enemy.skillCursor + GameUtil.randomInt(choiceCount) + 1;
				enemy.skillCursor += choiceCount;
				skillId = enemy.skills[index];
			}
			int command = skillId == 0 ? 1 : 2;
			// Plain attacks hit a random standing hero.
			index = this.findUnitIndex(false);
			if (command == 2) {
				Item skill;
				// A skill costing more MP than the enemy has becomes a plain attack.
				if ((skill = GameData.findItem(skillId)).effects[2] <= enemy.getStatValue(5, 0)) {
					// Skill kinds below 22 target the enemy's own side (odd kinds all of it via
					// -1); higher kinds target heroes (odd kinds all of them via -2).
					if (skill.kind < 22) {
						index = skill.kind % 2 == 0 ? this.findUnitIndex(true) : -1;
					} else {
						index = skill.kind % 2 == 0 ? this.findUnitIndex(false) : -2;
					}
				} else {
					command = 1;
				}
			}
			enemy.skillCursor = (enemy.skillCursor + 1) % enemy.skills.length;
			this.currentUnit = enemy;
			this.selectTargets(command, index, false, skillId);
		}
	}

	/**
	 * Fills actors with every living unit that matches target (-1 same side as currentUnit, -2
	 * opposite side, else a slot) and whose stunned flag equals fallen, sets resultTypes,
	 * positions the attacker's effect anchor and enters phase command. Command 1 rolls hit and
	 * critical per target; commands 2 and 3 mark every target as hit and announce the item name.
	 */
	private void selectTargets(int command, int target, boolean fallen, int skillId) {
		this.clipMode = 0;
		this.actors.removeAllElements();
		Item item = GameData.findItem(skillId);
		switch (command) {
			case 2:
				this.notices.add(item.name);
				break;
			case 3:
				this.notices.add(item.name);
			default:
				break;
		}
		for (int idx = 0; idx < this.units.count; ++idx) {
			Fighter fighter = (Fighter) this.units.peekAt(idx);
			if ((target == -1 && this.currentUnit.enemy == fighter.enemy || target == -2 && this.currentUnit.enemy != fighter.enemy || target == fighter.slot)
					&& fighter.stunned == fallen && !fighter.dead) {
				this.actors.addElement(fighter);
				int lastIdx = this.actors.size() - 1;
				if (command == 1) {
					// A roll above the target's stat 12 hits; otherwise the target misses and
					// starts state 3. Among hits, a roll below the attacker's stat 11 is critical.
					if (GameUtil.randomInt(100) > fighter.getEffectiveStat(12)) {
						if (GameUtil.randomInt(100) < this.currentUnit.getEffectiveStat(11)) {
							this.resultTypes[lastIdx] = this.currentUnit.enemy ? 2 : 3;
						} else {
							this.resultTypes[lastIdx] = 1;
						}
						// The animation choice follows the first target's result, and effects are
						// preloaded once per action.
						boolean normalHit = this.resultTypes[0] < 2;
						int animationId;
						if (this.currentUnit.enemy) {
							animationId = normalHit ? 2 : 3;
						} else {
							int baseId = this.cmdOffsets[this.currentUnit.index];
							animationId = normalHit ? baseId : baseId + 1;
						}
						if (!this.effectPending) {
							this.preloadEffects(animationId);
							this.effectPending = true;
						}
					} else {
						this.resultTypes[lastIdx] = 0;
						fighter.startState(3);
					}
				} else {
					this.resultTypes[lastIdx] = 1;
				}
			}
		}
		this.currentUnit.effect = command;
		int effectIndex = 0;
		// The attack anchor is the attacker's own slot plus 18 for enemies, or the first target's
		// slot plus 36 for heroes. Example: playerCountAtStart 2 and sideIndex 1 give index 2+2 =
		// 4, so the anchor is (88,195).
		if (command == 1) {
			Fighter targetA = (Fighter) this.actors.elementAt(0);
			if (this.currentUnit.enemy) {
				effectIndex = this.playerCountAtStart * this.playerCountAtStart - this.playerCountAtStart + this.currentUnit.sideIndex * 2;
				this.currentUnit.effectDx = this.playerSlots[effectIndex] + 18;
				this.currentUnit.effectDy = this.playerSlots[effectIndex + 1] + 0;
			} else {
				effectIndex = this.playerCountAtStart * this.playerCountAtStart - this.playerCountAtStart + targetA.sideIndex * 2;
				this.currentUnit.effectDx = this.playerSlots[effectIndex] + 36;
				this.currentUnit.effectDy = this.playerSlots[effectIndex + 1] + 0;
			}
		} else {
			if (this.currentUnit.enemy) {
				effectIndex = this.playerCountAtStart * this.playerCountAtStart - this.playerCountAtStart + this.currentUnit.sideIndex * 2;
				this.currentUnit.effectDx = this.playerSlots[effectIndex] + 18;
				this.currentUnit.effectDy = this.playerSlots[effectIndex + 1] + 0;
			} else {
				// A hero casting magic or using an item anchors at its own slot from enemySlots.
				effectIndex = this.enemyCountAtStart * this.enemyCountAtStart - this.enemyCountAtStart + this.currentUnit.sideIndex * 2;
				this.currentUnit.effectDx = this.enemySlots[effectIndex];
				this.currentUnit.effectDy = this.enemySlots[effectIndex + 1];
			}
		}
		this.setPhase(command, skillId);
	}

	/**
	 * Per-tick battle driver. The early returns make banners, open dialogs, event text and unread
	 * messages block turn logic in that order.
	 */
	public final void update() {
		int animationId = 0;
		this.tick++;
		// Mode toggles are accepted only when no messages or events are queued.
		if (this.messages.count == 0 && this.pendingEvents.count == 0) {
			if (TouchInput.isKeyDown(8)) {
				TouchInput.releaseAllKeys();
				this.commandMode = this.commandMode == 0 ? 1 : 0;
			}
			if (TouchInput.isKeyDown(10)) {
				TouchInput.releaseAllKeys();
				this.commandMode = this.commandMode == 0 ? 2 : 0;
			}
		}
		// Each notice shows for 10 ticks, and nothing else advances while a banner is up.
		if (this.notices.count > 0 && this.bannerTimer == 0) {
			this.bannerTimer = 10;
			this.banner = (String) this.notices.poll();
		}
		if (this.bannerTimer > 0) {
			if (--this.bannerTimer == 0) {
				this.banner = null;
			}
		} else {
			if (!this.host.dialog.isClosed()) {
				return;
			}
			if (this.messages.count == 0 && this.pendingEvents.count > 0) {
				this.host.showText(-1, 0, (String) this.pendingEvents.poll(), null, false);
				return;
			}
			if (this.battleMusicOn && this.pendingEvents.count == 0) {
				this.battleMusicOn = false;
				SoundManager.getInstance().play("1.mid", -1);
			}
			if (this.messages.count > 0) {
				// Key 6 pages the message box, dropping the four visible lines.
				if (TouchInput.isKeyDown(6)) {
					TouchInput.releaseAllKeys();
					for (int idx = 0; idx < 4 && this.messages.count > 0; ++idx) {
						this.messages.poll();
					}
				}
			} else {
				// Once endBattle has run and its messages are read, the host block taken on
				// activation is released.
				if (this.ended && this.messages.count == 0) {
					--this.host.blockCount;
					return;
				}
				if (this.currentUnit == null && this.phase == 0) {
					int idx;
					Fighter current;
					for (idx = 0; idx < this.units.count; ++idx) {
						// Units that fell or fled since the last turn leave the side counts (enemy
						// units also hide), and units that stand again rejoin them. The counts
						// decide when the battle is over.
						if ((current = (Fighter) this.units.peekAt(idx)).ready && (current.stunned || current.dead)) {
							current.ready = false;
							if (current.enemy) {
								current.visible = false;
								--this.playerCount;
							} else {
								--this.enemyCount;
							}
						}
						if (!current.stunned && !current.ready && !current.dead) {
							current.ready = true;
							if (current.enemy) {
								current.visible = true;
								++this.playerCount;
							} else {
								++this.enemyCount;
							}
						}
					}
					if (this.enemyCount <= 0 || this.playerCount <= 0) {
						// Revive flow, used when GameData.useAltInput is set, the heroes lost
						// without escaping and startY is 1. Step 0 shows a message (starting a
						// payment when there is no save data), step 1 asks, step 2 reads the
						// choice, step 3 checks the payment, and step 4 applies the item
						// GameData.minScore to all fallen heroes.
						if (GameData.useAltInput && this.enemyCount == 0 && !this.escaped && this.host.startY == 1) {
							if (this.reviveStep == 0) {
								this.reviveStep = 1;
								if (this.host.hasSaveData()) {
									this.host.showText(-1, 0, GameData.messages[1], null, false);
								} else {
									SmsPayment.startPayment(GameData.maxScore, 11, false);
									this.host.showText(-1, 0, GameData.messages[0], null, false);
								}
								return;
							}
							if (this.reviveStep == 1) {
								this.reviveStep = 2;
								this.host.showText(-1, 0, "\u662f\u5426\u590d\u6d3b\uff1f", "\u590d\u6d3b|\u53d6\u6d88", false);
								return;
							}
							if (this.reviveStep == 2) {
								// flagCounter 0 is the first answer; with save data it revives at
								// once, otherwise it starts host.advance and waits in step 3.
								if (this.host.flagCounter == 0) {
									if (this.host.hasSaveData()) {
										this.reviveStep = 4;
									} else {
										this.host.advance(false, GameData.maxScore, 2);
										this.reviveStep = 3;
									}
								} else {
									this.reviveStep = 0;
								}
								return;
							}
							if (this.reviveStep == 3) {
								if (SmsPayment.isPaying()) {
									this.reviveStep = 4;
								} else {
									this.reviveStep = 0;
								}
							}
							if (this.reviveStep == 4) {
								this.reviveStep = 0;
								this.currentUnit = (Fighter) this.host.fighters.elementAt(0);
								this.commandMode = 0;
								this.selectTargets(3, -1, true, GameData.minScore);
								return;
							}
						}
						if (!this.ended) {
							// Queued dialogs are shown one per pass before endBattle runs.
							if (this.pendingDialogs.count > 0) {
								this.host.showText(-1, 0, (String) this.pendingDialogs.poll(), null, false);
							} else {
								this.ended = true;
								this.endBattle();
								this.selectedUnit = null;
							}
						}
					} else {
						// Pick the unit with the highest remaining speed; refill everyone when all are spent.
						while (true) {
							// units[0] is only the starting candidate; any standing unit with more
							// speed, or any standing unit when the candidate is down, replaces it.
							current = (Fighter) this.units.peekAt(0);
							for (idx = 1; idx < this.units.count; ++idx) {
								Fighter next;
								if (!(next = (Fighter) this.units.peekAt(idx)).stunned && !next.dead && (next.getStatValue(10, 4) > current.getStatValue(10, 4) || current.stunned || current.dead)) {
									current = next;
								}
							}
							// When the best remaining speed is 0, a round is over: every unit
							// refills from effective speed and its buffs tick with
							// updateBuffs(false), then the search repeats.
							if (current.getStatValue(10, 4) != 0) {
								break;
							}
							for (idx = 0; idx < this.units.count; ++idx) {
								Fighter other;
								(other = (Fighter) this.units.peekAt(idx)).setStatValue(10, 4, other.getEffectiveStat(10), true);
								other.updateBuffs(false);
							}
						}
						// Spending the counter keeps the unit from acting again until the next
						// refill.
						current.setStatValue(10, 4, 0, true);
						if (current.enemy) {
							this.enemyAct(current);
						} else {
							this.currentUnit = current;
							this.cursorMenu.reset();
							// The command cursor opens at the action this hero picked last time.
							this.cursorMenu.setCursor(0, this.actionMatrix[this.indexOfActor(this.currentUnit)][0]);
						}
						this.selectedUnit = current;
					}
				} else {
					// waiting stays true only when no effect frame advanced and every actor's
					// update returned true, so phase 4 ends after the effect and all reactions
					// finish.
					boolean waiting = true;
					int idx;
					Fighter current;
					switch (this.phase) {
						case 0:
							if (this.currentUnit != null) {
								this.updateCommand();
							}
							break;
						case 1:
							// Phase 1 restarts the attacker's fly animation and holds effect
							// frames until runUpTick reaches 5.
							if (this.runUpTick == 0) {
								this.runUpTick = 1;
								this.selectedUnit.flyTick = 0;
							}
							// A miss on the first target plays animation 1.
							if (this.resultTypes[0] == 0) {
								animationId = 1;
							} else {
								boolean normalHit = this.resultTypes[0] < 2;
								if (this.selectedUnit.enemy) {
									animationId = normalHit ? 2 : 3;
								} else {
									animationId = this.cmdOffsets[this.selectedUnit.index];
									animationId = normalHit ? animationId : animationId + 1;
								}
							}
							break;
						case 2:
							// Magic and items play the animation id stored in effects[1] of the
							// skill or item.
							animationId = GameData.findItem(this.skillId).effects[1];
							break;
						case 3:
							animationId = GameData.findItem(this.skillId).effects[1];
							break;
						default:
							break;
					}
					if (animationId != 0) {
						if (this.phase != 1 || ++this.runUpTick >= 5) {
							// After the last frame the result is applied (a missed attack applies
							// nothing), the actor shakes and update moves to phase 4.
							if (this.effectFrame >= GameData.getEffectFrameCount(animationId)) {
								switch (this.phase) {
									case 1:
										if (this.resultTypes[0] > 0) {
											this.attackOne();
										}
										break;
									case 2:
										this.attackAll();
										break;
									case 3:
										this.useItem();
									default:
										break;
								}
								this.selectedUnit.shakeAmount = 5;
								this.selectedUnit.effect = 0;
								this.setPhase(4, 0);
							} else {
								this.effectMode = GameData.getEffectWidth(animationId);
								this.effectType = GameData.getEffectHeight(animationId);
								this.effectData = GameData.getEffectFrame(animationId, this.effectFrame);
								int effectValue;
								// A positive frame value starts a screen effect; a negative one
								// starts state -value on every target.
								if ((effectValue = GameData.getEffectValue(animationId, this.effectFrame)) > 0) {
									this.setState(effectValue);
								}
								if (effectValue < 0) {
									for (idx = 0; idx < this.actors.size(); ++idx) {
										((Fighter) this.actors.elementAt(idx)).startState(-effectValue);
									}
								}
							}
							waiting = false;
							this.effectFrame++;
						}
						// On an animation's first tick its sheets are loaded unless selectTargets
						// already did, and the pending flag is consumed.
						if (!this.effectStarted) {
							if (!this.effectPending) {
								this.preloadEffects(animationId);
							}
							this.effectPending = false;
							this.effectStarted = true;
						}
					} else {
						this.effectStarted = false;
						this.effectFrame = 0;
					}
					for (idx = 0; idx < this.actors.size(); ++idx) {
						if (!(current = (Fighter) this.actors.elementAt(idx)).update()) {
							waiting = false;
						}
					}
					if (this.phase == 4 && waiting) {
						for (idx = 0; idx < this.actors.size(); ++idx) {
							// Targets left at 0 HP fall: they are stunned, hidden and announced,
							// and the side counts drop at the next turn check.
							if ((current = (Fighter) this.actors.elementAt(idx)).getStatValue(3, 0) == 0) {
								current.stunned = true;
								current.visible = false;
								if (current.enemy) {
									this.notices.add(new StringBuffer().append(current.name).append("\u88ab\u6d88\u706d\u4e86").toString());
								} else {
									this.notices.add(new StringBuffer().append(current.name).append("\u65e0\u6cd5\u6218\u6597").toString());
								}
							}
							current.lastMpChange = 0;
							current.lastHpChange = 0;
						}
						this.setState(0);
						this.setPhase(0, 0);
						this.runUpTick = 0;
					}
				}
			}
		}
	}

	/**
	 * Applies the attacker's hit to the first target with its hit or critical type and starts the
	 * target's state 4.
	 */
	private void attackOne() {
		Fighter victim;
		(victim = (Fighter) this.actors.elementAt(0)).applyAttack(this.selectedUnit, this.resultTypes[0]);
		victim.startState(4);
	}

	/**
	 * Applies the skill to every target, then deducts the MP cost from the caster once, passing
	 * the negated cost with the same false flag as the experience gain in endBattle.
	 */
	private void attackAll() {
		Item item = GameData.findItem(this.skillId);
		for (int idx = 0; idx < this.actors.size(); ++idx) {
			Fighter victim;
			(victim = (Fighter) this.actors.elementAt(idx)).applyItem(this.selectedUnit, item);
			victim.startState(4);
		}
		this.selectedUnit.setStatValue(5, 0, -item.effects[2], false);
	}

	/**
	 * Applies the item to every target, then removes one from inventory.
	 */
	private void useItem() {
		Item item = GameData.findItem(this.skillId);
		for (int idx = 0; idx < this.actors.size(); ++idx) {
			Fighter victim;
			(victim = (Fighter) this.actors.elementAt(idx)).applySkill(item);
			victim.startState(4);
		}
		GameData.addItemCount(item.id, -1);
	}

	/**
	 * Draws one card per party member, 78 pixels apart, with face, HP bar and value, and MP bar
	 * and value.
	 */
	private void drawStatusPanel(Graphics canvas) {
		canvas.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
		MenuList.drawPanel(canvas, 4, GameConfig.viewHeight - this.barHeight + 2, GameConfig.viewWidth - 8, this.barHeight - 5, 0);
		TileSheet digits = GameData.findResource("fightnums");
		TileSheet bars = GameData.findResource("statebars");
		int cardY = GameConfig.viewHeight - 54;
		for (int idx = 0; idx < this.host.fighters.size(); ++idx) {
			int cardX = 10 + idx * 78;
			Fighter hero;
			TileSheet faceSprite = FaceCache.loadFace((hero = (Fighter) this.host.fighters.elementAt(idx)).kind + 20);
			faceSprite.drawAt(canvas, cardX - 1, cardY);
			GameData.findResource("barback").drawAt(canvas, cardX - 1, cardY + 37);
			bars.drawTile(canvas, 0, cardX, cardY + 38);
			int hp = hero.getStatValue(3, 0);
			int maxHp = hero.getStatValue(2, 3);
			if (hp > 0) {
				// Below 30% HP the bar alternates styles every 4 ticks. Example: 20 of 100 HP
				// gives 20 < 30, so the plain bar shows whenever tick / 4 is odd.
				if (hp * 100 / maxHp < 30 && this.tick / 4 % 2 == 1) {
					GameUtil.drawPlainBar(hero, canvas, cardX + 12, cardY + 39, 47, 1);
				} else {
					GameUtil.drawBar(hero, true, canvas, cardX + 12, cardY + 39, 47, 1);
				}
			}
			GameUtil.drawScore(hero, true, true, canvas, digits, cardX + 45, cardY + 35);
			bars.drawTile(canvas, 1, cardX + 5, cardY + 44);
			GameUtil.drawBar(hero, false, canvas, cardX + 17, cardY + 45, 47, 1);
			GameUtil.drawScore(hero, false, true, canvas, digits, cardX + 45 + 5, cardY + 41);
		}
		MenuList.drawBorder(canvas, 4, GameConfig.viewHeight - 55, GameConfig.viewWidth - 8, 52, 0, 2);
	}

	/**
	 * Draws the current frame's layers whose pass matches, from the last layer to the first,
	 * anchored on the first target. Anchors depend on effectType and effectMode: the target's
	 * position plus its effect offset, the screen origin, the stored effect point, or a fixed
	 * point by side. Layers whose sheet preloadEffects did not load are skipped.
	 */
	private void renderEffect(Graphics canvas, int passIndex) {
		int layer;
		if (this.effectData == null) {
			return;
		}
		for (layer = this.effectData.length / 5 - 1; layer >= 0; --layer) {
			int base5 = layer * 5;
			if (this.effectData[base5 + 4] == passIndex) {
				Fighter owner = (Fighter) this.actors.elementAt(0);
				int drawX;
				int drawY;
				if (this.effectType == 0) {
					TileSheet sprite = GameData.findResource(owner.spriteName);
					if (this.effectMode == 0) {
						drawX = owner.posX + owner.effectDx + this.effectData[base5 + 2];
						drawY = owner.posY + owner.effectDy + this.effectData[base5 + 3] + 6 - (sprite.getHeight() / 2);
					} else {
						drawX = 0 + this.effectData[base5 + 2];
						drawY = 0 + this.effectData[base5 + 3] + 6;
					}
				} else {
					if (this.effectMode == 0) {
						if (owner.effectDx == 0 && owner.effectDy == 0) {
							drawX = owner.posX + this.effectData[base5 + 2];
							drawY = owner.posY + this.effectData[base5 + 3] + 6;
						} else {
							drawX = owner.effectDx + this.effectData[base5 + 2];
							drawY = owner.effectDy + this.effectData[base5 + 3] + 6;
						}
					} else {
						if (owner.enemy) {
							drawX = 87 + this.effectData[base5 + 2];
							drawY = 155 + this.effectData[base5 + 3] + 6;
						} else {
							drawX = 150 + this.effectData[base5 + 2];
							drawY = 155 + this.effectData[base5 + 3] + 6;
						}
					}
				}
				TileSheet sheet;
				if ((sheet = this.getEffectSheet(this.effectData[base5])) != null) {
					sheet.drawTile(canvas, this.effectData[base5 + 1], drawX, drawY);
				}
			}
		}
	}

	/**
	 * Draws one row of one side, back to front, applying clipMode and drawing a blinking hand over
	 * the hero choosing a command.
	 */
	private void renderActors(Graphics canvas, int passIndex, boolean showEnemies) {
		for (int idx = this.units.count - 1; idx >= 0; --idx) {
			Fighter actor;
			if ((actor = (Fighter) this.units.peekAt(idx)).row == passIndex && (this.clipMode < 2 || this.selectedUnit.enemy != actor.enemy) && (this.clipMode != 1 || actor != this.selectedUnit)) {
				if (actor.enemy) {
					if (!showEnemies) {
						continue;
					}
				} else {
					if (showEnemies) {
						continue;
					}
					if (actor == this.currentUnit) {
						TileSheet handCursor = GameData.findResource("cursor1");
						int cursorOffset = this.tick / 4 % 2;
						int pointerX = actor.posX + actor.offsetX - (handCursor.getWidth() / 2);
						int pointerY = actor.posY - (handCursor.getHeight() / 2) + 4;
						handCursor.drawTile(canvas, cursorOffset, pointerX, pointerY);
					}
				}
				actor.paint(canvas);
			}
		}
	}

	/**
	 * Consumes one-shot state codes, clears the screen in the current flash colour, draws
	 * background, rows and effects, then the status panel, command bar, banner, message box, menu
	 * and any one-frame overlay.
	 */
	public final void paint(Graphics canvas) {
		if (this.state == 7 || this.state == 10 || this.state == 8 || this.state == 9) {
			this.flashing = !this.flashing;
			this.flashColorState = this.state;
			this.setState(0);
		}
		if (this.state == 11 || this.state == 12) {
			this.clipMode = this.clipMode > 0 ? 0 : (this.state == 11 ? 1 : 2);
			this.setState(0);
		}
		canvas.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
		switch (this.flashColorState) {
			case 7:
				canvas.setColor(0);
				break;
			case 8:
				canvas.setColor(16777215);
				break;
			case 9:
				canvas.setColor(16711680);
				break;
			case 10:
				canvas.setColor(255);
				break;
			default:
				break;
		}
		canvas.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
		if (!this.flashing) {
			if (this.state == 2) {
				// State 2 shakes for five frames using flashPattern pairs, then returns to 0 and
				// draws the background unshifted in the same paint.
				if (this.frame * 2 >= flashPattern.length) {
					this.setState(0);
				} else {
					this.drawBackground(canvas, flashPattern[this.frame * 2], flashPattern[this.frame * 2 + 1]);
				}
			}
			if (this.state != 2) {
				this.drawBackground(canvas, 0, 0);
			}
		}
		// Rows -1 to 2 are drawn in order, enemies before heroes. In effectMode 0, pass p is drawn
		// right after the units in row (first target's row + p - 1), so effects can sit in front
		// of or behind nearby rows.
		for (int idx = 0; idx < 4; ++idx) {
			this.renderActors(canvas, idx - 1, true);
			this.renderActors(canvas, idx - 1, false);
			if (this.phase != 0) {
				Fighter refUnit = (Fighter) this.actors.elementAt(0);
				if (this.effectMode == 0) {
					this.renderEffect(canvas, idx - refUnit.row);
				} else {
					this.renderEffect(canvas, idx);
				}
			}
		}
		this.drawStatusPanel(canvas);
		canvas.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
		if (this.currentUnit != null) {
			this.renderCommandBar(canvas, true);
		} else {
			this.renderCommandBar(canvas, false);
		}
		canvas.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
		if (this.banner != null) {
			MenuList.drawPanel(canvas, 4, 2, GameConfig.viewWidth - 8, GameConfig.fontHeight + 5, 0);
			int bannerWidth = GameConfig.viewWidth - 8;
			int bannerLeft = (GameConfig.viewWidth - GameUtil.stringWidth(this.banner)) / 2;
			int bannerTop = 4;
			GameUtil.drawText(this.banner, bannerWidth, 0, 1, canvas, bannerLeft, bannerTop);
			MenuList.drawBorder(canvas, 4, 2, GameConfig.viewWidth - 8, GameConfig.fontHeight + 5, 0, 0);
		}
		if (this.messages.count > 0) {
			int boxLeft = 4;
			int boxWidth = GameConfig.viewWidth - 8;
			int boxTop = (GameConfig.viewHeight - GameConfig.lineHeight * 4) - 8;
			int boxHeight = GameConfig.lineHeight * 4 + 5;
			MenuList.drawPanel(canvas, boxLeft, boxTop, boxWidth, boxHeight, 0);
			canvas.setColor(16777215);
			// The box shows the first four queued messages; update drops them four at a time.
			for (int textIndex = 0; textIndex < 4 && textIndex < this.messages.count; ++textIndex) {
				GameUtil.drawText((String) this.messages.peekAt(textIndex), boxWidth, 0, 1, canvas, boxLeft + 6, boxTop + 4 + textIndex * GameConfig.lineHeight);
			}
			MenuList.drawBorder(canvas, 4, boxTop, boxWidth, boxHeight, 0, 0);
			GameData.findResource("flag").drawAt(canvas, GameConfig.viewWidth / 2 - 5, GameConfig.viewHeight - 12 + this.tick % 4);
		}
		if (this.currentUnit != null) {
			this.cursorMenu.paintItems(this, canvas);
		}
		boolean fullScreen = false;
		int overlayColor = 0;
		switch (this.state) {
			case 3:
				fullScreen = true;
				overlayColor = 0;
				break;
			case 4:
				fullScreen = true;
				overlayColor = 16777215;
				break;
			case 5:
				fullScreen = true;
				overlayColor = 16711680;
				break;
			case 6:
				fullScreen = true;
				overlayColor = 255;
				break;
		}
		// The overlay colour is clipped to leave the status bar visible and lasts one frame.
		if (fullScreen) {
			canvas.setColor(overlayColor);
			canvas.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight - this.barHeight);
			canvas.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
			canvas.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
			this.setState(0);
		}
		++this.frame;
	}

	/**
	 * Menu callback. Depth 0 draws the command bar and returns true. Skill and item columns show
	 * the description of the selected entry. The target column draws bouncing arrows over the
	 * chosen target, or over all of them when the column is marked, and for enemy targets a name
	 * box with HP bars. The return value is handed back to MenuList.
	 */
	public final boolean paintOverlay(Graphics canvas, int depth) {
		int menuDepth = this.cursorMenu.depth;
		int action = this.cursorMenu.getColumn(menuDepth);
		int top;
		if (depth == 0) {
			this.renderCommandBar(canvas, true);
			return true;
		}
		if (action == 1 || action == 2) {
			Item item;
			if ((item = (Item) this.cursorMenu.getSelectedItem(depth)) != null) {
				int left = 4;
				int boxWidth = GameConfig.viewWidth - 8;
				top = 2;
				int boxHeight = GameConfig.fontHeight + 5;
				MenuList.drawPanel(canvas, left, top, boxWidth, boxHeight, 0);
				int textWidth = GameConfig.viewWidth - 8 * 2;
				int textLeft = 8;
				int textTop = 4;
				GameUtil.drawText(item.description, textWidth, 0, 1, canvas, textLeft, textTop);
				MenuList.drawBorder(canvas, 4, 2, GameConfig.viewWidth - 8, GameConfig.fontHeight + 5, 0, 0);
			}
			return false;
		}
		if (action == 3) {
			Fighter fighter;
			if ((fighter = (Fighter) this.cursorMenu.getSelectedItem(menuDepth)) == null) {
				return false;
			}
			TileSheet icons = GameData.findResource("cursor");
			top = this.cursorMenu.getCursor(menuDepth);
			for (int idx = 0; idx < this.unitTargets.size(); ++idx) {
				Fighter target = (Fighter) this.unitTargets.elementAt(idx);
				if (this.cursorMenu.isMarked(menuDepth) || idx == top) {
					TileSheet targetSprite = GameData.findResource(target.spriteName);
					int bounce = this.tick / 2 % 4;
					// Arrows bob by 0 to 3 pixels, sitting right of enemy targets and left of hero
					// targets.
					int arrowX = fighter.enemy ? target.posX + targetSprite.getWidth() / 2 + bounce : target.posX - 24 - icons.getWidth() - bounce;
					int arrowY = target.posY - (targetSprite.getHeight() / 2);
					icons.drawTile(canvas, fighter.enemy ? 1 : 0, arrowX, arrowY);
				}
			}
			int overlayWidth = GameConfig.viewWidth;
			int overlayHeight = GameConfig.viewHeight;
			canvas.setClip(0, 0, overlayWidth, overlayHeight);
			Fighter previewFighter = fighter;
			if (previewFighter.enemy) {
				String label;
				boolean marked = this.cursorMenu.isMarked(depth);
				label = marked ? "\u5168\u4f53\u6cd5\u672f" : previewFighter.name;
				Vector displayList = this.cursorMenu.getColumnItems(depth);
				int boxWidth = GameUtil.stringWidth("\u4e00\u4e8c\u4e09\u56db\u4e94") + 6;
				int boxHeight = GameConfig.lineHeight + 4;
				MenuList.drawPanel(canvas, 4, 2, boxWidth - 7, boxHeight - 2, 0);
				GameUtil.drawText(label, 0, 0, 0, canvas, 4, 4);
				MenuList.drawBorder(canvas, 4, 2, boxWidth - 7, boxHeight - 2, 0, 0);
				if (marked) {
					for (int row = 0; row < displayList.size(); ++row) {
						Fighter target = (Fighter) displayList.elementAt(row);
						int maxHp = target.getStatValue(2, 3);
						int hp = target.getStatValue(3, 0);
						// Bar length scales HP to the box width; example: 30 of 60 HP in a
						// 61-pixel box gives 30*60/60 = 30 pixels.
						int barWidth = hp * (boxWidth - 1) / maxHp;
						int barX = boxWidth - 1;
						int barY = boxHeight + 5 + row * 5;
						drawBar(canvas, barWidth, barX, 1, barY);
					}
				} else {
					int maxHp = previewFighter.getStatValue(2, 3);
					int hp = previewFighter.getStatValue(3, 0);
					int barWidth = hp * (boxWidth - 1) / maxHp;
					int barX = boxWidth - 1;
					int barY = boxHeight + 5;
					drawBar(canvas, barWidth, barX, 1, barY);
				}
				overlayWidth = GameConfig.viewWidth;
				overlayHeight = GameConfig.viewHeight;
				canvas.setClip(0, 0, overlayWidth, overlayHeight);
			}
			return true;
		}
		return false;
	}

	/**
	 * Draws an outline, the empty track of maxWidth and a fill of width, each two pixels tall.
	 */
	private static void drawBar(Graphics canvas, int width, int maxWidth, int x, int y) {
		canvas.setColor(3606022);
		canvas.drawRect(x - 1, y - 1, maxWidth + 1, 3);
		canvas.setColor(10032652);
		canvas.fillRect(x, y, maxWidth, 2);
		canvas.setColor(15255650);
		canvas.fillRect(x, y, width, 2);
	}

	/**
	 * Draws the extra data of a menu entry: the MP cost right-aligned for skills, or a count tile
	 * (count - 1) for items held more than once.
	 */
	public final void paintEntry(Graphics canvas, int depth, Object itemValue, int x, int y) {
		int column = this.cursorMenu.getColumn(depth);
		int w = this.cursorMenu.x - this.cursorMenu.scrollWidth - 6;
		Item item;
		byte count;
		if (column == 1) {
			item = (Item) itemValue;
			GameUtil.drawNumber(item.effects[2], false, 2, canvas, x + w, y);
		} else {
			if (column == 2) {
				item = (Item) itemValue;
				if ((count = item.count) > 1) {
					TileSheet goodsSprite = GameData.findResource("goodsnum");
					int numX = x + 8;
					int numY = y + 6;
					goodsSprite.drawTile(canvas, count - 1, numX, numY);
					int clipW = GameConfig.viewWidth;
					int clipH = GameConfig.viewHeight;
					canvas.setClip(0, 0, clipW, clipH);
				}
			}
		}
	}

	/**
	 * Lets MenuList know which column depth is active.
	 */
	public final boolean showsLevel(int level) {
		return this.cursorMenu.depth == level;
	}

	/**
	 * Draws the four command labels 54 pixels apart, 24 pixels above the status bar. Tile i is the
	 * highlighted label and tile i+4 the dim one; with no active unit all are dim.
	 */
	private void renderCommandBar(Graphics canvas, boolean activeFocus) {
		int baseY = GameConfig.viewHeight - this.barHeight - 24;
		int barWidth = GameConfig.viewWidth - 8;
		int barHeight = GameConfig.fontHeight + 5;
		int barX = 4;
		int barY = baseY;
		MenuList.drawPanel(canvas, barX, barY, barWidth, barHeight, 0);
		MenuList.drawBorder(canvas, 4, baseY, barWidth, barHeight, 0, 0);
		TileSheet menuFont = GameData.findResource("menufont");
		int selectedCol;
		if (activeFocus) {
			selectedCol = this.cursorMenu.getCursor(0);
			for (int idx = 0; idx < 4; ++idx) {
				int labelX = 22 + idx * 54;
				int labelY = baseY + 2;
				if (idx == selectedCol) {
					menuFont.drawTile(canvas, idx, labelX, labelY);
				} else {
					menuFont.drawTile(canvas, idx + 4, labelX, labelY);
				}
			}
		} else {
			for (int idx = 0; idx < 4; ++idx) {
				int labelX = 22 + idx * 54;
				int labelY = baseY + 2;
				menuFont.drawTile(canvas, idx + 4, labelX, labelY);
			}
		}
	}

	/**
	 * Record layout: width and height as ints, one skipped byte, then width*height tile bytes in
	 * row order.
	 */
	private void readMap(DataInputStream reader) {
		try {
			this.mapWidth = reader.readInt();
			this.mapHeight = reader.readInt();
			reader.readByte();
			this.mapData = new byte[this.mapWidth * this.mapHeight];
			reader.readFully(this.mapData, 0, this.mapWidth * this.mapHeight);
		} catch (Exception e) {
		}
	}

	/**
	 * Renders the tile map into offscreen image 0 once per activation (mapDirty), 16 pixels per
	 * tile, skipping tile 0, then draws that image shifted by x and y.
	 */
	private void drawBackground(Graphics canvas, int x, int y) {
		if (this.mapDirty) {
			this.mapDirty = false;
			Graphics mapCanvas = GameUtil.graphics[0];
			TileSheet tiles = GameData.findResource(this.host.mapLayer.mapPicName);
			int baseY = 0;
			for (int row = 0; row < this.mapHeight; ++row) {
				int baseX = 0;
				int mapRow = row * this.mapWidth;
				for (int col = 0; col < this.mapWidth; ++col) {
					byte tileIndex;
					if ((tileIndex = this.mapData[mapRow + col]) > 0) {
						tiles.drawTile(mapCanvas, tileIndex, baseX, baseY);
					}
					baseX += 16;
				}
				baseY += 16;
			}
		}
		canvas.drawImage(GameUtil.images[0], x, y, 0);
	}

	/**
	 * Returns a sheet only if this screen loaded it through preloadEffects, and null otherwise.
	 */
	private TileSheet getEffectSheet(int effectId) {
		String name = GameData.effectNames[effectId];
		for (int idx = 0; idx < this.loadedEffects.count; ++idx) {
			if (((String) this.loadedEffects.peekAt(idx)).equals(name)) {
				return GameData.findResource(name);
			}
		}
		return null;
	}

	private void unloadEffects() {
		while (this.loadedEffects.count > 0) {
			GameData.removeResource((String) this.loadedEffects.poll());
		}
		System.gc();
	}

	/**
	 * Frees the previous action's sheets, then loads each sheet referenced by any frame of the
	 * animation that is not already resident, recording it for unloadEffects.
	 */
	private void preloadEffects(int actionId) {
		this.unloadEffects();
		int frameCount = GameData.getEffectFrameCount(actionId);
		for (int idx = 0; idx < frameCount; ++idx) {
			byte[] frame;
			if ((frame = GameData.getEffectFrame(actionId, idx)) != null) {
				for (int entry = 0; entry < frame.length; entry += 5) {
					String effectName;
					if (GameData.findResource(effectName = GameData.effectNames[frame[entry]]) == null) {
						GameData.loadResourceFrames("/effect.bin", effectName, GameData.effectFlags[frame[entry]]);
						System.gc();
						this.loadedEffects.add(effectName);
					}
				}
			}
		}
	}
}
