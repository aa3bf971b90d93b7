/*
 * Runs the pause menu as a GameState: a MenuList of nine columns, one per vector given to
 * listView, covers tabs, equipment, items, magic, target choice, confirmation, status and the
 * quest log. Each frame, update reads listView's action, column, cursor and selected entry, then
 * branches on the column. The refresh and filter methods rebuild the vectors from host.fighters
 * and GameData just before a column opens or after its data changes. The index fields keep which
 * fighter or bag tab each view shows. paint hands this object to listView.paintItems, and the
 * public paint and query methods map a list index to its column to choose what to draw.
 * onActiveChanged loads the shared images on entry and releases them on exit.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 菜单界面
public final class InventoryScreen extends GameState {
   /**
    * Size of the panel drawn after paint translates the origin by (32, 50); every panel drawing
    * call below uses these local coordinates, and several clip rectangles are reset to exactly
    * this size.
    */
   private int panelWidth = 176; // 0x00b0
   private int panelHeight = 220; // 0x00dc
   /**
    * The order matters: update treats cursor 2, 3, 4 and 5 of this list as equipment, magic, items
    * and load.
    */
   private Vector mainMenu = new Vector(); //任务,属性,装备,魔法,道具,读档,退出
   private Vector attrList = new Vector();
   private Vector equipSlots = new Vector(); //武器,防具,饰品
   private Vector bagItems = new Vector();
   private Vector skillItems = new Vector();
   private Vector wearItems = new Vector();
   /**
    * Holds Fighter objects, not items: the targets offered after a bag item or skill is chosen.
    */
   private Vector filteredItems = new Vector();
   private Vector confirmOptions = new Vector();
   private Vector questItems = new Vector();
   /**
    * Each index points into host.fighters and is kept between openings; onActiveChanged clamps
    * them when the party is smaller.
    */
   private int statusIndex; //属性选择
   private int equipIndex; //装备选择
   /**
    * Index into slotGroups, not into the bag list.
    */
   private int bagTab; //道具选择
   private int magicIndex; //魔法选择
   /**
    * The position of each vector in this array is its column number, as returned by getColumn and
    * switched on in update and the paint methods; the short array in the same position configures
    * that column.
    */
   private MenuList listView = new MenuList(new Vector[]{mainMenu, equipSlots, bagItems, skillItems, wearItems, filteredItems, confirmOptions, attrList, questItems}, new short[][]{{33, 7, 0, 1, 1, 139, 12},{152, 4, 2, 1, 0, -1, -1},{152, 4, 2, 1, 0, -1, -1},{152, 4, 2, 1, 0, -1, -1},{152, 4, 2, 0, 0, -1, -1},{103, 3, 0, 0, 0, -1, -1},{48, 2, 0, 0, 1, -1, -1},{48, 1, 0, 0, 1, -1, -1},{0, 1, 0, 0, 0, -1, -1}});
   /**
    * Item kinds gathered for each bag tab; its four groups match the four icon tiles paintItemTabs
    * draws. Only the first group holds kinds at or below 4, which refreshBagItems leaves
    * selectable.
    */
   private short[][] slotGroups = new short[][]{
   		{0, 1, 2, 3},
   		{10, 11, 12},
   		{13, 14},
   		{30}
   };
   /**
    * Item kinds offered for each equipment slot, indexed by currentSlot, the cursor row in the
    * equipment column.
    */
   private short[][] slotFilters = new short[][]{{10}, {11}, {12}, {13}, {14}};
   /**
    * Placeholder placed in any gear slot holding zero; paintItem compares against this exact
    * instance to skip the icon.
    */
   private Item emptyItem;
   private String unequipLabel = "卸下当前的装备";
   /**
    * Always inserted as row 0 of the wear list, so choosing cursor 0 in column 4 removes the
    * current gear instead of equipping.
    */
   private Item unequipItem;
   /**
    * Indexed by the tile number paintItem receives for equipment rows, one label per gear slot.
    */
   private String[] typeLabels = new String[]{"(武器)", "(防具)", "(饰品)"};
   /**
    * Gear slot chosen in the equipment column; read by refreshWearItems, the unequip step and
    * paintEquipCompare.
    */
   private int currentSlot;
   private String[] tabNames;
   private int frameCounter;
   /**
    * Scratch arrays indexed by stat id from item effects, so any stat id in effects must be below
    * 19.
    */
   private int[] statSums;
   private int[] compareStatSums;
   /**
    * Quest log scroll position as a line offset: 0 shows the top and negative values move down.
    */
   private int scrollOffset;
   private int scrollSpeed;
   /**
    * Frame counter that throttles scrolling; update arms it and paintQuestLog applies a step once
    * it exceeds 3.
    */
   private int scrollHold;
   private int scrollFrames;
   private String questText;

   /**
    * Builds the fixed lists once; the other vectors stay empty until a refresh method fills them.
    */
   public InventoryScreen(ScriptEngine engine) {
      super(engine);
      this.emptyItem = new Item(0, (byte)0, "", "", (short)0, null, null);
      // The effects array {0} gives the unequip row an icon index and no stat triples, so
      // comparing against it counts every stat as zero.
      this.unequipItem = new Item(0, (byte)0, this.unequipLabel, "", (short)0, null, new short[]{0});
      this.currentSlot = 0;
      this.tabNames = new String[]{"任务", "属性", "装备", "魔法", "道具", "读档", "退出"};
      this.statSums = new int[19];
      this.compareStatSums = new int[19];
      // Each number matches the column update handles for that tab: 8 quest log, 7 status, 1
      // equipment, 3 magic, 2 items, and 6 confirmation for both load and exit.
      GameUtil.fillList(this.mainMenu, this.tabNames, null, new int[]{8,7,1,3,2,6,6});
      GameUtil.fillList(this.confirmOptions, new String[]{"确定", "取消"}, null, null);
      // One blank row so the status column has an entry; its content is drawn entirely by
      // paintStatus.
      GameUtil.fillList(this.attrList, new String[]{""}, null, new int[]{-1});
      this.listView.padding = 5;
      this.visible = false;
   }

   /**
    * On activation resets the list and loads the images the paint methods look up by name; on
    * deactivation removes the same names. The two lists must be kept in step.
    */
   public final void onActiveChanged(boolean active) {
      if(active) {
         this.listView.reset();
         this.listView.large = true;
         int count;
         // Clamps the three fighter indices in case the party shrank while the menu was closed;
         // with three fighters a stored index of 3 becomes 2.
         if(this.statusIndex >= (count = this.host.fighters.size())) {
            this.statusIndex = count - 1;
         }

         if(this.equipIndex >= count) {
            this.equipIndex = count - 1;
         }

         if(this.magicIndex >= count) {
            this.magicIndex = count - 1;
         }

         GameData.loadResourceFrames("/other/51.png", "itemface", 4);
         GameData.loadResource("/other/28.png", "mainback");
         GameData.loadResourceFrames("/other/29.png", "mainflag", 2);
         GameData.loadResourceSized("/other/31.png", "statebar", 64, 8);
         GameData.loadResourceFrames("/other/41.png", "statenum", 11);
         GameData.loadResourceSized("/other/21.png", "menuflag", 16, 16);
         GameData.loadResourceSized("/other/39.png", "mainfont", 30, 16);
         GameData.loadResourceSized("/other/22.png", "property", 38, 14);
         GameData.loadResourceFrames("/other/33.png", "menuselect", 2);
         GameData.loadResourceFrames("/other/34.png", "menunumber", 10);
         GameData.loadResource("/other/35.png", "faceback");
         GameData.loadResource("/other/47.png", "gold");
         GameData.loadResourceFrames("/other/30.png", "udarrow", 2);
         GameData.loadResource("/other/6.png", "menuborder");
         // Rebuilt on every opening so new log entries appear; the text is dropped on close.
         this.buildQuestText();
      } else {
         this.listView.large = false;
         GameData.removeResource("itemface");
         GameData.removeResource("mainback");
         GameData.removeResource("mainflag");
         GameData.removeResource("statebar");
         GameData.removeResource("statenum");
         GameData.removeResource("menuflag");
         GameData.removeResource("mainfont");
         GameData.removeResource("property");
         GameData.removeResource("menuselect");
         GameData.removeResource("menunumber");
         GameData.removeResource("faceback");
         GameData.removeResource("gold");
         GameData.removeResource("udarrow");
         GameData.removeResource("menuborder");
         this.questText = null;
      }

      // Restarting the counter restarts the background scroll and the arrow animations.
      this.frameCounter = 0;
   }

   /**
    * Rebuilds the three gear rows for one fighter from gear ids, using emptyItem where the id is
    * zero or below.
    */
   private void refreshEquipSlots(Fighter fighter) {
      this.equipSlots.removeAllElements();

      for(int slot = 0; slot < 3; ++slot) {
         Item item = this.emptyItem;
         if(fighter.gear[slot] > 0) {
            item = GameData.findItem(fighter.gear[slot]);
         }

         // Sets the shared Item object's column to 4, the index of wearItems, so this mutates the
         // GameData item itself and the placeholder too.
         item.column = 4;
         this.equipSlots.addElement(item);
      }

   }

   /**
    * Collects owned items whose kind is in the tab's group, passing 5, the index of filteredItems,
    * then prunes the result.
    */
   private void refreshBagItems(int group) {
      GameData.collectOwnedItems(this.slotGroups[group], this.bagItems, 5);

      for(int i = 0; i < this.bagItems.size(); ++i) {
         Item item = GameData.findItem(((ItemRef)this.bagItems.elementAt(i)).index);
         // Drops items with nothing left, stepping i back so the element shifted into this
         // position is not skipped.
         if(item.count == item.used) {
            this.bagItems.removeElementAt(i--);
         }else if(item.kind > 4) {
            item.column = -1;
         }
      }

   }

   /**
    * Lists the fighter's skills and disables each one the fighter cannot cast now.
    */
   private void refreshSkills(Fighter fighter) {
      GameData.collectItems(fighter.skills, this.skillItems, 5);

      for(int i = 0; i < this.skillItems.size(); ++i) {
         Item item = GameData.findItem(((ItemRef)this.skillItems.elementAt(i)).index);
         // effects[2] is the cost that case 5 of update subtracts from stat 5; a cost of 12
         // against a current value of 10 disables the skill.
         if(item.effects[2] > fighter.getStatValue(5, 0)) {
            item.column = -1;
         }

         // Stunned fighters cast nothing, and kinds above 23 are never cast from this menu.
         if(fighter.stunned || item.kind > 23) {
            item.column = -1;
         }
      }

   }

   /**
    * Lists the gear the fighter may wear in one slot, then prepends the unequip row.
    */
   private void refreshWearItems(Fighter fighter, int slot) {
      GameData.collectOwnedItems(this.slotFilters[slot], this.wearItems, -1);

      for(int i = 0; i < this.wearItems.size(); ++i) {
         Item item;
         short requirement = (item = GameData.findItem(((ItemRef)this.wearItems.elementAt(i)).index)).effects[1];
         // effects[1] is a class requirement: 0 fits any class, another value must equal classId.
         // Depleted items are also removed, whatever the requirement.
         if(requirement != 0 && requirement != fighter.classId || item.count == item.used) {
            this.wearItems.removeElementAt(i--);
         }
      }

      // Inserted after filtering so the unequip row is never pruned and always sits at cursor 0.
      this.wearItems.insertElementAt(this.unequipItem, 0);
   }

   /**
    * Mode 0 lists every fighter, mode 1 only fighters who are not stunned, mode 2 only stunned
    * ones; the result may be empty.
    */
   private void filterCandidates(int mode) {
      this.filteredItems.removeAllElements();

      for(int i = 0; i < this.host.fighters.size(); ++i) {
         Fighter fighter = (Fighter)this.host.fighters.elementAt(i);
         if(mode == 0 || mode == 1 && !fighter.stunned || mode == 2 && fighter.stunned) {
            // Column -1 marks a target row as the end of the chain.
            fighter.column = -1;
            this.filteredItems.addElement(fighter);
         }
      }

   }

   /**
    * Builds the quest log as one string, newest entry first, entries separated by "|".
    */
   private void buildQuestText() {
      StringBuffer buffer = new StringBuffer();
      Vector log;
      int i = (log = this.host.log).size() - 1;

      while(i >= 0) {
         QuestEntry record = (QuestEntry)log.elementAt(i);
         buffer.append("# ");
         // Value 0 hides the label as "???", 1 wraps it in parentheses, 2 in brackets; any other
         // value leaves only the "# " marker. Log entries A (value 1) then B (value 2) give "#
         // [B]|# (A)".
         switch(record.value) {
         case 0:
            buffer.append("???");
            break;
         case 1:
            buffer.append('(');
            buffer.append(record.label);
            buffer.append(')');
            break;
         case 2:
            buffer.append('[');
            buffer.append(record.label);
            buffer.append(']');
         }

         // The separator is skipped after the oldest entry, so the string never ends with "|".
         if(i > 0) {
            buffer.append("|");
         }

         --i;
      }

      this.questText = buffer.toString();
   }

   public final void update() {
      // Input is ignored while a dialog is open; only the frame counter advances.
      if(this.host.dialog.isClosed()) {
         int action = this.listView.handleInput();
         int column = this.listView.getColumn(this.listView.depth);
         int cursor = this.listView.getCursor(this.listView.depth);
         Object selected = this.listView.getSelectedItem(this.listView.depth);
         int moved;
         // Branches on the column at the current depth; in every branch action 2 acts on the
         // selected row.
         switch(column) {
         case 0:
            // Fills the list the chosen tab opens before it is shown.
            if(action == 2) {
               switch(cursor) {
               case 2:
                  this.refreshEquipSlots((Fighter)this.host.fighters.elementAt(this.equipIndex));
                  break;
               case 3:
                  this.refreshSkills((Fighter)this.host.fighters.elementAt(this.magicIndex));
                  break;
               case 4:
                  this.refreshBagItems(this.bagTab);
               }
            }

            if(action == 3) {
               this.host.switchLayer(4, 0);
            }
            break;
         case 1:
            moved = 0;
            // Keys 4 and 5 cycle the shown fighter with wrap-around, and releasing all keys makes
            // one press move one step.
            if(TouchInput.isKeyDown(4)) {
               --this.equipIndex;
               if(this.equipIndex < 0) {
                  this.equipIndex = this.host.fighters.size() - 1;
               }

               moved = 1;
            } else if(TouchInput.isKeyDown(5)) {
               ++this.equipIndex;
               if(this.equipIndex >= this.host.fighters.size()) {
                  this.equipIndex = 0;
               }

               moved = 1;
            }

            if(moved != 0) {
               TouchInput.releaseAllKeys();
               this.refreshEquipSlots((Fighter)this.host.fighters.elementAt(this.equipIndex));
            }

            // Remembers the slot so case 4 and paintEquipCompare know which gear to replace.
            if(action == 2) {
               this.currentSlot = cursor;
               this.refreshWearItems((Fighter)this.host.fighters.elementAt(this.equipIndex), this.currentSlot);
            }
            break;
         case 2:
            moved = 0;
            if(TouchInput.isKeyDown(4)) {
               --this.bagTab;
               if(this.bagTab < 0) {
                  this.bagTab = this.slotGroups.length - 1;
               }

               moved = 1;
            } else if(TouchInput.isKeyDown(5)) {
               ++this.bagTab;
               if(this.bagTab >= this.slotGroups.length) {
                  this.bagTab = 0;
               }

               moved = 1;
            }

            if(moved != 0) {
               TouchInput.releaseAllKeys();
               // The cursor returns to 0 because the new tab's list may be shorter than the old
               // one.
               this.listView.setCursor(column, 0);
               this.refreshBagItems(this.bagTab);
            }

            if(action == 2) {
               // Odd kinds act on every listed target at once, so the target column is marked;
               // kind % 4 of 2 or 3 targets stunned fighters, 0 or 1 the others. Kind 3 thus hits
               // all stunned fighters.
               this.listView.setMarked(this.listView.depth + 1, ((Item)selected).kind % 2 > 0);
               if(((Item)selected).kind % 4 > 1) {
                  this.filterCandidates(2);
               } else {
                  this.filterCandidates(1);
               }

               // With no valid target the list is given one pending move instead of showing an
               // empty target column.
               if(this.filteredItems.size() < 1) {
                  this.listView.pendingMoves = 1;
               }
            }
            break;
         case 3:
            moved = 0;
            if(TouchInput.isKeyDown(4)) {
               --this.magicIndex;
               if(this.magicIndex < 0) {
                  this.magicIndex = this.host.fighters.size() - 1;
               }

               moved = 1;
            } else if(TouchInput.isKeyDown(5)) {
               ++this.magicIndex;
               if(this.magicIndex >= this.host.fighters.size()) {
                  this.magicIndex = 0;
               }

               moved = 1;
            }

            if(moved != 0) {
               TouchInput.releaseAllKeys();
               this.listView.setCursor(column, 0);
               this.refreshSkills((Fighter)this.host.fighters.elementAt(this.magicIndex));
            }

            if(action == 2) {
               this.listView.setMarked(this.listView.depth + 1, ((Item)selected).kind % 2 > 0);
               if(((Item)selected).kind % 4 > 1) {
                  this.filterCandidates(2);
               } else {
                  this.filterCandidates(1);
               }

               if(this.filteredItems.size() < 1) {
                  this.listView.pendingMoves = 1;
               }
            }
            break;
         case 4:
            // Always the fighter shown in the equipment view, since the wear list is only opened
            // from there.
            Fighter fighter = (Fighter)this.host.fighters.elementAt(this.equipIndex);
            if(action == 2) {
               // Cursor 0 is the unequip row; it only acts when the current slot holds gear.
               if(cursor > 0) {
                  fighter.equipItem((Item)selected, true);
               } else if(fighter.gear[this.currentSlot] > 0) {
                  fighter.equipItem(GameData.findItem(fighter.gear[this.currentSlot]), false);
               }

               // Gear rows are rebuilt after the change so the equipment column shows the new
               // item.
               this.refreshEquipSlots(fighter);
               this.listView.pendingMoves = 1;
            }

            if(action == 3) {
               this.refreshEquipSlots(fighter);
            }
            break;
         case 5:
            if(action == 2) {
               // The used item or skill is the selection one level up; its column tells whether it
               // came from the bag (2) or the magic list.
               int prevColumn = this.listView.getColumn(this.listView.depth - 1);
               Item used = (Item)this.listView.getSelectedItem(this.listView.depth - 1);
               Fighter caster;
               if(prevColumn == 2) {
                  if(used.kind % 2 > 0) {
                     for(int i = 0; i < this.filteredItems.size(); ++i) {
                        ((Fighter)this.filteredItems.elementAt(i)).applySkill(used);
                     }
                  } else {
                     ((Fighter)selected).applySkill(used);
                  }

                  // A bag item is consumed once per use, even when applied to every target; the
                  // refresh drops it when none remain.
                  GameData.addItemCount(used.id, -1);
                  this.refreshBagItems(this.bagTab);
               } else {
                  (caster = (Fighter)this.host.fighters.elementAt(this.magicIndex)).setStatValue(5, 0, -used.effects[2], false);
                  if(used.kind % 2 > 0) {
                     for(int i = 0; i < this.filteredItems.size(); ++i) {
                        ((Fighter)this.filteredItems.elementAt(i)).applyItem(caster, used);
                     }
                  } else {
                     ((Fighter)selected).applyItem(caster, used);
                  }

                  this.refreshSkills(caster);
               }

               this.listView.pendingMoves = 1;
            }
            break;
         case 6:
            if(action == 2) {
               // Row 0 confirms; the cursor one level up says whether this came from load (5) or
               // exit.
               if(cursor == 0) {
                  int result;
                  if((result = this.listView.getCursor(this.listView.depth - 1)) == 5) {
                     // A nonzero result shows a message: 1 gives the first text, any other the
                     // second. Only result 2 also resets, skipping the pending move; result 1
                     // stays in the menu.
                     if((result = this.host.loadRecord(1, null)) != 0) {
                        this.host.showText(-1, 0, result == 1?"无效存档":"读挡错误", null, true);
                        if(result == 2) {
                           this.host.pushArgs(new String[]{"reset"}, false);
                           break;
                        }

                        this.listView.pendingMoves = 1;
                     }
                  } else {
                     // Exit confirms by pushing a reset for the host.
                     this.host.pushArgs(new String[]{"reset"}, false);
                  }
               } else {
                  this.listView.pendingMoves = 1;
               }
            }
            break;
         case 7:
   			// Cycles the fighter shown by paintStatus, with wrap-around.
   			if (TouchInput.isKeyDown(4)) {
   				statusIndex--;
   				if (statusIndex < 0)
   					statusIndex = host.fighters.size() - 1;
   				TouchInput.releaseAllKeys();
   			} else if (TouchInput.isKeyDown(5)) {
   				statusIndex++;
   				if (statusIndex >= host.fighters.size())
   					statusIndex = 0;
   				TouchInput.releaseAllKeys();
   			}
            break;
         case 8:
            // A key arms scrolling only when scrollHold is 0; the next frame finds it nonzero and
            // disarms, so a held key scrolls one line every second frame.
            if(TouchInput.isKeyDown(2) && this.scrollHold == 0) {
               this.scrollSpeed = 1;
               this.scrollHold = 3;
            } else if(TouchInput.isKeyDown(3) && this.scrollHold == 0) {
               this.scrollSpeed = -1;
               this.scrollHold = 3;
            } else {
               this.scrollSpeed = 0;
            }

            // Sets scrollHold to 4, above the threshold paintQuestLog checks, and forces a redraw
            // pass.
            if(this.scrollSpeed != 0) {
               ++this.scrollHold;
               this.scrollFrames = 2;
            } else {
               this.scrollHold = 0;
            }

            if(action == 2) {
               this.listView.pendingMoves = 1;
            }
         }
      }

      ++this.frameCounter;
   }

   public final void paint(Graphics g) {
      // The full view is cleared and clipped before the panel is drawn.
      g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
      // Gives a background offset from -52 to -1 that repeats every 52 frames.
      GameUtil.drawBackground(g, this.frameCounter % 52 - 52);
      // Moves the origin to the panel's corner; the translate back afterwards restores coordinates
      // for whatever draws next.
      g.translate(32, 50);
      g.setColor(11631129);
      g.fillRect(0, 0, this.panelWidth, this.panelHeight);
      this.listView.paintItems(this, g);
      g.translate(-32, -50);
   }

   public final boolean paintOverlay(Graphics g, int index) {
      int column;
      // Compact layout is used for every column except the target and confirmation lists.
      if((column = this.listView.getColumn(index)) != 6 && column != 5) {
         this.listView.compact = true;
      } else {
         this.listView.compact = false;
      }

      // Draws the backdrop for the column at this list index; only the status and quest views
      // return true.
      if(column == 0) {
         this.paintMainList(g);
         return false;
      }else if(column == 7) {
    	  this.paintStatus(g);
    	  return true;
      }
      else if(column == 1) {
         this.paintEquipSlots(g);
         return false;
      }else if(column == 3) {
    	  this.paintMagic(g);
    	  return false;
      }else if(column == 2) {
         this.paintItemTabs(g);
         return false;
      }else if(column == 4) {
         this.paintEquipCompare(g, index);
         return false;
      }else if(column == 8) {
         this.paintQuestLog(g);
         return true;
      }else {
         return false;
      }
   }

   /**
    * Draws the tab strip frame on the right and one 70-pixel row per fighter on the left, then the
    * gold total.
    */
   private void paintMainList(Graphics g) {
      MenuList.drawPanel(g, 139, 2, 33, 154, 0);
      MenuList.drawBorder(g, 139, 2, 33, 154, 0, 1);
      MenuList.drawPanel(g, 4, 2, 127, this.panelHeight - 5, 0);
      MenuList.drawFrame(g, 4, 2, 127, this.panelHeight - 5, 0);

      int rowY;
      for(int i = 0; i < this.host.fighters.size(); ++i) {
         Fighter fighter = (Fighter)this.host.fighters.elementAt(i);
         TileSheet sheet = GameData.findResource("faceback");
         // Rows start at 6 and step by 70, so three fighters fill the 220-pixel panel.
         sheet.drawAt(g, 4, rowY = i * 70 + 6);
         TileSheet face = FaceCache.loadFace(fighter.kind);
         face.drawAt(g, 4, rowY + 4);
         sheet = GameData.findResource("mainback");
         sheet.drawAt(g, 62, rowY + 4);
         sheet = GameData.findResource("mainflag");
         sheet.drawTile(g, 0, 64, rowY + 1);
         sheet.drawTile(g, 1, 64, rowY + 12);
         TileSheet numbers = GameData.findResource("menunumber");
         GameUtil.drawNumberWithFont(fighter.getStatValue(0, 0), 0, numbers, g, 82, rowY + 2);
         // The second number is stat 1 minus its value with mode 4, the same figure paintStatus
         // shows.
         GameUtil.drawNumberWithFont(fighter.getStatValue(1, 0) - fighter.getStatValue(1, 4), 0, numbers, g, 89, rowY + 13);
         sheet = GameData.findResource("statebar");
         sheet.drawTile(g, 0, 64, rowY + 36);
         sheet.drawTile(g, 1, 64, rowY + 53);
         GameUtil.drawBar(fighter, true, g, 76, rowY + 38, 50, 2);
         GameUtil.drawBar(fighter, false, g, 76, rowY + 55, 50, 2);
         sheet = GameData.findResource("statenum");
         GameUtil.drawScore(fighter, true, false, g, sheet, 88, rowY + 27);
         GameUtil.drawScore(fighter, false, false, g, sheet, 88, rowY + 44);
         // Separator lines go only under the first two rows.
         if(i < 2) {
            g.setColor(8346409);
            g.drawLine(3, rowY + 70 - 3, 131, rowY + 70 - 3);
         }
      }

      TileSheet goldIcon = GameData.findResource("gold");
      goldIcon.drawAt(g, 137, this.panelHeight - 22);
      TileSheet digits = GameData.findResource("statenum");
      GameUtil.drawNumberWithFont(this.host.money, 2, digits, g, 173, this.panelHeight - 14);
      // Tile drawing may narrow the clip, so it is reset to the panel.
      g.setClip(0, 0, this.panelWidth, this.panelHeight);
   }

   /**
    * Shows one fighter's face, name, two headline numbers and seven stat rows spaced 17 pixels
    * apart from y 80.
    */
   private void paintStatus(Graphics g) {
	   MenuList.drawPanel(g, 4, 2, this.panelWidth - 8, this.panelHeight - 5, 0);
	   g.setColor(15512404);
	   GameUtil.drawFrame(g, 76, 7, 91, 63);
	   GameUtil.drawFrame(g, 4 + 4, 72 + 4, this.panelWidth - 17, this.panelHeight - 72 - 12);

	   // 绘制脸谱
	   Fighter fighter = (Fighter)this.host.fighters.elementAt(this.statusIndex);
	   TileSheet sheet = GameData.findResource("faceback");
	   sheet.drawAt(g, 4 + 7, 8);
	   TileSheet face = FaceCache.loadFace(fighter.kind);
	   face.drawAt(g, 4 + 7, 12);
	   // 绘制三角箭头
	   sheet = GameData.findResource("menuselect");
	   // Steps 0, 1, 2 every 3 frames, moving the two arrows outward and back to hint that left
	   // and right switch fighters.
	   int shift = (this.frameCounter / 3) % 3;
	   sheet.drawTile(g, 0, 6 - shift, 35);
	   sheet.drawTile(g, 1, 66 + shift, 35);

	   GameUtil.drawText("姓名", 100, 0, 1, g, 82, 15);
	   GameUtil.drawText(fighter.name, 100, 0, 1, g, 78 + 44, 15);

	   sheet = GameData.findResource("mainflag");
	   sheet.drawTile(g, 0, 82, 39);
	   sheet.drawTile(g, 1, 82, 53);

	   TileSheet numbers;
	   GameUtil.drawNumberWithFont(fighter.getStatValue(0, 0), 0, numbers = GameData.findResource("menunumber"), g, 100, 40);
	   GameUtil.drawNumberWithFont(fighter.getStatValue(1, 0) - fighter.getStatValue(1, 4), 0, numbers, g, 100 + 7, 40 + 14);

	   MenuList.drawBorder(g, 4, 2, this.panelWidth - 8, this.panelHeight - 5, 0, 2);

	   int rowY = 80;

     TileSheet flags = GameData.findResource("menuflag");
     TileSheet labels = GameData.findResource("property");
     TileSheet digits = GameData.findResource("statenum");

     for (int stat = 0; stat < 7; stat++) {
	     flags.drawTile(g, stat, 14, rowY + 1);
	     labels.drawTile(g, stat, 38, rowY + 2);
	     switch(stat) {
	     case 0:
	         GameUtil.drawScore(fighter, true, false, g, digits, 84, rowY + 5);
	         break;
	     case 1:
	         GameUtil.drawScore(fighter, false, false, g, digits, 84, rowY + 5);
	         break;
	     default:
	         // Rows 2 to 6 read stat ids 6 to 10; rows 0 and 1 use the two score displays.
	         GameUtil.drawNumberWithFont(fighter.getStatValue(stat + 4, 3), 0, digits, g, 84, rowY + 5);
	         break;
	     }
	     rowY += 17;
     }
  }

   /**
    * Shows the fighter's stats in two columns above the gear list, which yOffset pushes below
    * them.
    */
   private void paintEquipSlots(Graphics g) {
      int rowY;
      this.listView.yOffset = 80;
      MenuList.drawPanel(g, 4, 2, this.panelWidth - 8, this.panelHeight - 5, 0);
      g.setColor(15512404);
      GameUtil.drawFrame(g, 76, 7, 91, 63);
      GameUtil.drawFrame(g, 4 + 4, 72 + 4, this.panelWidth - 17, this.panelHeight - 72 - 12);
      rowY = 7;
      Fighter fighter = (Fighter)this.host.fighters.elementAt(this.equipIndex);
      TileSheet sheet = GameData.findResource("faceback");
      sheet.drawAt(g, 4 + 7, 8);
      FaceCache.loadFace(fighter.kind).drawAt(g, 4 + 7, 12);
      sheet = GameData.findResource("menuselect");
      int shift = (this.frameCounter / 3) % 3;
      sheet.drawTile(g, 0, 6 - shift, 35);
      sheet.drawTile(g, 1, 66 + shift, 35);
      sheet = GameData.findResource("menuflag");
      TileSheet digits = GameData.findResource("statenum");

      for(int stat = 0; stat < 7; ++stat) {
         // Even stats go in the left column at x 80 and odd ones 42 pixels right; the row advances
         // after each odd stat, giving rows at 7, 23, 39 and 55.
         int colX = stat % 2 == 0?80:80 + 42;
         sheet.drawTile(g, stat, colX, rowY);
         if(stat > 1) {
            GameUtil.drawNumberWithFont(fighter.getStatValue(stat + 4, 3), 0, digits, g, colX + 18, rowY + 5);
         } else {
            // Rows 0 and 1 read stat ids 2 and 4, later rows read ids 6 to 10.
            GameUtil.drawNumberWithFont(fighter.getStatValue(stat * 2 + 2, 3), 0, digits, g, colX + 18, rowY + 5);
         }

         if(stat % 2 == 1) {
            rowY += 16;
         }
      }
      g.setColor(12682788);
      g.drawLine(5, 159, this.panelWidth - 9, 159);
      g.drawLine(5, 160, this.panelWidth - 9, 160);

      MenuList.drawBorder(g, 4, 2, this.panelWidth - 8, this.panelHeight - 5, 0, 2);
   }

   /**
    * Same grid as paintEquipSlots, plus an arrow for each stat comparing the equipped item with
    * the highlighted candidate.
    */
   private void paintEquipCompare(Graphics g, int index) {
      int rowY;
      this.listView.yOffset = 80;
      MenuList.drawPanel(g, 4, 2, this.panelWidth - 8, this.panelHeight - 5, 0);
      g.setColor(15512404);
      GameUtil.drawFrame(g, 76, 7, 91, 63);
      GameUtil.drawFrame(g, 4 + 4, 72 + 4, this.panelWidth - 17, this.panelHeight - 72 - 12);
      rowY = 7;
      Fighter fighter = (Fighter)this.host.fighters.elementAt(this.equipIndex);
      // Looks up the gear in the slot chosen before the wear list opened.
      Item item = GameData.findItem(fighter.gear[this.currentSlot]);

      int i;
      for(i = 0; i < this.statSums.length; ++i) {
         this.statSums[i] = 0;
      }

      // 效果数组从下标3起每3个一组: 属性编号, ?, 数值
      short[] effects;
      if(item != null) {
         effects = item.effects;

         for(i = 3; effects != null && i < effects.length; i += 3) {
            // Assigns rather than adds, so an item listing the same stat twice keeps the later
            // value.
            this.statSums[effects[i]] = effects[i + 2];
         }
      }

      // The candidate is the highlighted row; for the unequip row every compared stat is zero.
      item = (Item)this.listView.getSelectedItem(index);

      for(i = 0; i < this.compareStatSums.length; ++i) {
    	  this.compareStatSums[i] = 0;
      }

      if(item != null) {
         effects = item.effects;

         for(i = 3; effects != null && i < effects.length; i += 3) {
        	 this.compareStatSums[effects[i]] = effects[i + 2];
         }
      }

      GameData.findResource("faceback").drawAt(g, 4 + 7, 8);
      FaceCache.loadFace(fighter.kind).drawAt(g, 4 + 7, 12);
      TileSheet arrows = GameData.findResource("udarrow");
      TileSheet flags = GameData.findResource("menuflag");
      TileSheet digits = GameData.findResource("statenum");

      int colX;
      int arrow;
      for(i = 0; i < 7; ++i) {
         colX = i % 2 == 0 ? 80 : 80 + 42;
         flags.drawTile(g, i, colX, rowY);
         arrow = 0;
         if(i > 1) {
            GameUtil.drawNumberWithFont(fighter.getStatValue(i + 4, 3), 0, digits, g, colX + 18, rowY + 5);
            // Equal values give 2 and no arrow, a higher equipped value gives tile 1, otherwise
            // tile 0. Equipped 5 against candidate 8 gives tile 0.
            if(this.statSums[i + 4] == this.compareStatSums[i + 4]) {
               arrow = 2;
            }

            if(this.statSums[i + 4] > this.compareStatSums[i + 4]) {
               arrow = 1;
            }
         } else {
            GameUtil.drawNumberWithFont(fighter.getStatValue(i * 2 + 2, 3), 0, digits, g, colX + 18, rowY + 5);
            if(this.statSums[i * 2 + 2] == this.compareStatSums[i * 2 + 2]) {
               arrow = 2;
            }

            if(this.statSums[i * 2 + 2] > this.compareStatSums[i * 2 + 2]) {
               arrow = 1;
            }
         }

         if(arrow < 2) {
            // The arrow bobs by one pixel, switching every 4 frames.
            arrows.drawTile(g, arrow, colX + 35, rowY + 4 + this.frameCounter / 4 % 2);
         }

         if(i % 2 == 1) {
            rowY += 16;
         }
      }

      g.setColor(12682788);
      g.drawLine(5, 159, this.panelWidth - 9, 159);
      g.drawLine(5, 160, this.panelWidth - 9, 160);

      MenuList.drawBorder(g, 4, 2, this.panelWidth - 8, this.panelHeight - 5, 0, 2);
   }

   /**
    * Shows the caster's face, name and both bars above the skill list, which yOffset places at 81.
    */
   private void paintMagic(Graphics g) {
	   this.listView.yOffset = 81;
	   MenuList.drawPanel(g, 4, 2, this.panelWidth - 8, this.panelHeight - 5, 0);
	   g.setColor(15512404);
	   GameUtil.drawFrame(g, 76, 7, 91, 63);
	   GameUtil.drawFrame(g, 4 + 4, 72 + 4, this.panelWidth - 17, this.panelHeight - 72 - 12);

	   // 绘制脸谱
	   Fighter fighter = (Fighter)this.host.fighters.elementAt(this.magicIndex);
	   TileSheet sheet = GameData.findResource("faceback");
	   sheet.drawAt(g, 4 + 7, 8);
	   TileSheet face = FaceCache.loadFace(fighter.kind);
	   face.drawAt(g, 4 + 7, 12);
	   // 绘制三角箭头
	   sheet = GameData.findResource("menuselect");
	   int shift = (this.frameCounter / 3) % 3;
	   sheet.drawTile(g, 0, 6 - shift, 35);
	   sheet.drawTile(g, 1, 66 + shift, 35);

	   GameUtil.drawText("姓名", 100, 0, 1, g, 82, 13);
	   GameUtil.drawText(fighter.name, 100, 0, 1, g, 78 + 44, 13);

	   sheet = GameData.findResource("statebar");
	   sheet.drawTile(g, 0, 80 + 10, 13 + 31);
	   sheet.drawTile(g, 1, 80 + 10, 13 + 31 + 17);

	   GameUtil.drawBar(fighter, true, g, 80 + 10 + 12, 13 + 31 + 2, 50, 2);
	   GameUtil.drawBar(fighter, false, g, 80 + 10 + 12, 13 + 31 + 2 + 17, 50, 2);

	   TileSheet digits = GameData.findResource("statenum");

	   GameUtil.drawScore(fighter, true, false, g, digits, 114, 35);
	   GameUtil.drawScore(fighter, false, false, g, digits, 114, 52);

	   g.setColor(12682788);
	   g.drawLine(5, 159, this.panelWidth - 9, 159);
	   g.drawLine(5, 160, this.panelWidth - 9, 160);

	   MenuList.drawBorder(g, 4, 2, this.panelWidth - 8, this.panelHeight - 5, 0, 2);
   }

   /**
    * Draws a tab strip with one icon every 40 pixels and a frame around the current bagTab, above
    * the item list at yOffset 65.
    */
   private void paintItemTabs(Graphics g) {
      this.listView.yOffset = 65;
      MenuList.drawPanel(g, 4, 2, this.panelWidth - 8, 47, 0);
      MenuList.drawPanel(g, 4, 54, this.panelWidth - 8, this.panelHeight - 57, 0);
      MenuList.drawFrame(g, 4, 54, this.panelWidth - 8, this.panelHeight - 57, 0);
      g.setColor(15512404);
      GameUtil.drawFrame(g, 8, 60, this.panelWidth - 17, this.panelHeight - 60 - 8);
      TileSheet icons = GameData.findResource("itemface");

      for(int tab = 0; tab < this.slotGroups.length; ++tab) {
         if(tab == this.bagTab) {
            g.setColor(15512404);
            GameUtil.drawFrame(g, 4 + 3 + tab * 40, 6, 40, 39);
         }

         icons.drawTile(g, tab, 4 + 3 + 4 + tab * 40, 8);
         g.setClip(0, 0, this.panelWidth, this.panelHeight);
      }

      MenuList.drawBorder(g, 4, 2, this.panelWidth - 8, 47, 0, 1);
      g.setColor(12682788);
      g.drawLine(5, 145, this.panelWidth - 9, 145);
      g.drawLine(5, 146, this.panelWidth - 9, 146);
   }

   /**
    * Draws the quest text from the current scroll line, applies any pending scroll step, then
    * draws a scrollbar.
    */
   private void paintQuestLog(Graphics g) {
	   int textX = this.listView.padding + 6;
	   int textY = this.listView.padding + 2;
	   // With padding 5 the text spans 159 pixels wide and 208 pixels tall from y 7.
	   int textWidth = this.panelWidth - 7 - this.listView.padding * 2;
	   int viewHeight = this.panelHeight - textY - this.listView.padding;
	   int barX = textX + textWidth + 2;
	   int visibleLines = viewHeight / GameConfig.lineHeight;
	   int textLines = 0;
	   int thumbHeight = 0;
	   Graphics target;
	   this.scrollFrames = 1;
	   if(this.scrollFrames == 1) {
	      (target = g).setClip(0, 0, this.panelWidth, this.panelHeight);
	      target.setColor(0);
	      target.fillRect(0, 0, this.panelWidth, this.panelHeight);
	      MenuList.drawPanel(g, 4, 2, this.panelWidth - 8, this.panelHeight - 5, 0);
	      textLines = GameUtil.drawText(this.questText, textWidth - 4, -this.scrollOffset, 11, target, textX, textY + 1);
	   } else {
	      textLines = GameUtil.drawText(this.questText, textWidth - 4, 99, 11, target = g, textX, textY + 1);
	   }

	   // The lower bound is applied first and 0 last, so text shorter than the view always stays
	   // at offset 0. With 20 lines and 12 visible the offset stays between -8 and 0.
	   if(this.scrollHold > 3) {
	      this.scrollOffset += this.scrollSpeed;
	      if(this.scrollOffset < visibleLines - textLines) {
	         this.scrollOffset = visibleLines - textLines;
	      }

	      if(this.scrollOffset > 0) {
	         this.scrollOffset = 0;
	      }

	      // Resetting to 1 stops the step repeating until update arms it again.
	      this.scrollHold = 1;
	   }

	   if(this.scrollFrames == 1) {
	      target.setClip(0, 0, this.panelWidth, this.panelHeight);
	      target.setColor(6710886);
	      target.fillRect(barX - 5, textY, 3, viewHeight);
	      target.setColor(11184810);
	      // Thumb position and size scale the view by the visible share: offset -8 of 20 lines in
	      // 208 pixels gives y 83 and height 124.
	      int thumbY = -this.scrollOffset * viewHeight / textLines;
	      thumbHeight = visibleLines * viewHeight / textLines;
	      // A thumb ending within 2 pixels of the bottom is stretched to it, so the example
	      // becomes 125 pixels tall and rounding leaves no gap.
	      if(Math.abs(thumbY + thumbHeight - viewHeight) < 2) {
	         thumbHeight = viewHeight - thumbY;
	      }

	      if(thumbHeight > viewHeight) {
	         thumbHeight = viewHeight;
	      }

	      target.fillRect(barX - 5, textY + thumbY, 3, thumbHeight);
	   }

	   MenuList.drawFrame(g, 4, 2, this.panelWidth - 8, this.panelHeight - 5, 0);
	   if(this.scrollFrames > 0) {
	      --this.scrollFrames;
	   }

   }

   /**
    * Custom drawing for rows: tab labels come from the tab font image by tile, gear rows get a
    * slot label, icon and name. Returns true where it drew the row.
    */
   public final boolean paintItem(Graphics g, int index, Object obj, int tile, int x, int y) {
      int column = this.listView.getColumn(index);
      if(column == 0) {
         GameData.findResource("mainfont").drawTile(g, tile, x - 1, y + 1);
         g.setClip(0, 0, this.panelWidth, this.panelHeight);
         return true;
      } else if(column == 1) {
         Item item = (Item)obj;

         GameUtil.drawText(this.typeLabels[tile], 100, 0, 1, g, x, y);
         g.setColor(16777215);
         // Names start past the three-character slot label; the icon sits one gap to their left.
         int nameOffset = GameConfig.lineGap * 3 + 6;
         // The placeholder has no icon, so only real gear draws from effects[0].
         if(item != this.emptyItem) {
            TileSheet icons = GameData.findResource("itemicon");
            icons.drawTile(g, item.effects[0], x + nameOffset - GameConfig.lineGap, y + 1);
            g.setClip(0, 0, this.panelWidth, this.panelHeight);
         }

         GameUtil.drawText(item.name, 100, 0, 1, g, x + nameOffset, y);
         return true;
      }

      return false;
   }

   /**
    * Draws the number at the right of item rows and two bars for each target fighter.
    */
   public final void paintEntry(Graphics g, int index, Object obj, int x, int y) {
	   int column = this.listView.getColumn(index);
	   if (column == 2 || column == 3 || column == 4) {
		   Item item = (Item)obj;
		   int remaining = item.count - item.used;
		   int offset = this.listView.x - this.listView.scrollWidth - 6;
		   int value;
		   // Bag and wear rows show how many remain, skill rows show the cost; the unequip row,
		   // matched by label text, shows nothing.
		   if (column == 2 || column == 4) {
			   if (item.name.equals(this.unequipLabel))
				   return;
			   value = remaining;
		   } else
			   value = item.effects[2];
		   GameUtil.drawNumber(value, false, 2, g, x + offset, y);
	   } else if (column == 5) {
		   Fighter fighter = (Fighter)obj;
		   TileSheet bars = GameData.findResource("statebar");
		   int barX = x + (GameConfig.lineGap * 2 + 2);
		   bars.drawTile(g, 0, barX, y + 1);
		   bars.drawTile(g, 1, barX, y + 9);
		   GameUtil.drawBar(fighter, true, g, barX + 12, y + 4, 35, 2);
		   GameUtil.drawBar(fighter, false, g, barX + 12, y + 12, 35, 2);
		   g.setColor(16777215);
		   g.setClip(0, 0, this.panelWidth, this.panelHeight);
	   }
   }

   /**
    * True for the list at the current depth, and also for the bag or magic list under the target
    * list and the tab list under the confirmation list, so these stay shown beneath the popup.
    */
   public final boolean showsLevel(int index) {
      int depth;
      int current = this.listView.getColumn(depth = this.listView.depth);
      int column = this.listView.getColumn(index);
      if((column == 2 || column == 3) && current == 5) {
         return true;
      }

      if(column == 0 && current == 6) {
         return true;
      }

      if(index == depth) {
         return true;
      }

	  return false;
   }
}
