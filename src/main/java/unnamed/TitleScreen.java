/*
 * Runs the title screen. Until the static started flag is set, update and paint handle only a
 * two-entry sound prompt. After that, a MenuList with six item columns takes over: main entries,
 * three save slots, help text, a three-level volume choice, a two-way setting kept in
 * GameCanvas.settingFlag, and about text. update acts on input for the current column, paint draws
 * the background and items, and paintOverlay adds a rotating selector for column 0 and scrollable
 * text panels for columns 2 and 5. Title images are loaded when the state becomes active and
 * removed when it stops.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TitleScreen extends GameState
{ // 档案列表
  private Vector entryItems = new Vector(); // 列表1
  private Vector archiveItems = new Vector(); // 列表2
  private Vector helpItems = new Vector(); // 列表3
  private Vector volumeItems = new Vector(); // 列表4
  private Vector linkItems = new Vector(); // 列表5
  private Vector aboutItems = new Vector(); // 列表6
  private Item emptySlot = // 无列表项
    new Item(0, (byte)0, "无", "", (short)0, null, null);
  /**
   * Holds one row of layout numbers per column, in the same order as the vectors passed alongside.
   */
  private MenuList menu = new MenuList(
    new Vector[] {entryItems, archiveItems, helpItems, volumeItems, linkItems, aboutItems},
    new short[][] {{70, 1, 0, 1, 1, -1, -1},
                   {104, 3, 0, 1, 0, -1, -1},
                   {0, 1, 0, 0, 0, -1, -1},
                   {48, 3, 0, 1, 1, -1, -1},
                   {48, 2, 0, 1, 1, -1, -1},
                   {0, 1, 0, 0, 0, -1, -1}});
  private String helpText = GameData.helpText; // 当前标题
  private int scrollOffset; // 滚动位移
  private int scrollDirection; // 滚动方向
  private int scrollHold; // 滚动保持
  private int scrollFrames; // 光标动画
  /**
   * Being static, the flag lets later instances skip the sound prompt once it has been answered.
   */
  public static boolean started; // 启动
  private int frameCount; // 帧计数
  private int loopIndex; // 循环索引

  public TitleScreen(ScriptEngine owner)
  { // 档案列表
    super(owner);
    // 创建列表1
    for (int i = 0; i < GameData.menuColumns.length; i++)
    if (GameData.menuColumns[i] == 1)
    {
      // Only the first menuColumns entry equal to 1 is set to -1, in the shared GameData array,
      // before entryItems is built from it.
      GameData.menuColumns[i] = -1;
      break;
    }
    GameUtil.fillList(entryItems, GameData.menuNames,
      null, GameData.menuColumns);
    // 创建列表2
    GameUtil.fillList(archiveItems, new String[] {"存档一", "存档二", "存档三"},
      null, null);
    // 创建列表3
    emptySlot.column = -1; // 无链接
    // The help and about columns each hold only the single emptySlot item.
    helpItems.addElement(emptySlot);
    // 创建列表6
    aboutItems.addElement(emptySlot);
    // 创建列表4
    GameUtil.fillList(volumeItems, new String[] {"关闭", "较小", "较大"},
      null, null);
    // 创建列表5
    GameUtil.fillList(linkItems, new String[] {"直连", "代理"},
      null, null);
    // 创建音乐列表
    GameUtil.fillList(audioItems, new String[] {"开启声音", "关闭声音"},
      null, null);
    // The prompt opens on the entry matching the stored volume, which is "off" when volumeLevel is
    // 0.
    int cursor = 0; // 开启声音
    if (GameCanvas.volumeLevel == 0) cursor = 1; // 关闭声音
    audioMenu.setCursor(0,
      cursor);
    menu.padding = 5;
  }

  public final void onActiveChanged(boolean active)
  {
    if (active)
    { // 启动档案列表
      GameData.loadResource("/other/3.png", "title");
      GameData.loadResource("/other/4.png", "title2");
      GameData.loadResourceFrames("/other/5.png", "title3", 2);
      GameData.loadResourceSized("/other/6.png", "title4", 55, 14);
      // Music starts here only after the prompt has been answered; before that, update starts it
      // once the prompt ends.
      if (started)
        SoundManager.getInstance().play("0.mid", -1);
      // When any of the three save records exists, column 0 opens on entry 1.
      if (GameUtil.loadRecord("record1") != null || // 已有存档
          GameUtil.loadRecord("record2") != null ||
          GameUtil.loadRecord("record3") != null)
        menu.setCursor(0,
          1);
      TouchInput.releaseAllKeys(); // 释放触摸按键
    }
    else
    {
      // Leaving the state stops the music and frees the four title images.
      SoundManager.getInstance().stop();
      GameData.removeResource("title");
      GameData.removeResource("title2");
      GameData.removeResource("title3");
      GameData.removeResource("title4");
    }
  }

  public final void update()
  {
    loopIndex--;
    frameCount++;
    if (!started)
    { // 音量设置
      // Input is read only while no dialog is open. Any status of 2 or more ends the prompt, but
      // only a confirm on entry 0 turns sound on; anything else mutes it.
      if (host.dialog.isClosed())
      {
        int status = audioMenu.handleInput();
        int cursor = audioMenu.getCursor(0);
        if (status < 2) return;
        if (status == 2 && cursor == 0) // 开启声音
        {
          // Level 0 is raised to 1 so that turning sound on is audible; level 1 maps to volume 33.
          if (GameCanvas.volumeLevel == 0) GameCanvas.volumeLevel = 1;
          SoundManager.getInstance().setVolume(GameCanvas.volumeLevel * 33);
        }
        else // 关闭声音
          SoundManager.getInstance().setVolume(0);
        started = true; // 启动
        SoundManager.getInstance().play("0.mid", -1);
        TouchInput.releaseAllKeys(); // 释放触摸按键
      }
      return;
    }
    if (host.dialog.isClosed())
    {
      int status = menu.handleInput();
      int column = menu.getColumn(menu.depth);
      int cursor = menu.getCursor(menu.depth);
      // Column 0 is drawn in compact mode and all other columns are not.
      if (column == 0)
        menu.compact = true; // 紧凑模式
            else menu.compact = false;
      switch (column)
      {
        case 0: // 列表1
          // On confirm, the action code comes from GameData.menuActions at the cursor position.
          if (status == 2) // 确定
            switch (GameData.menuActions[cursor])
            {
              case 1:
                GameUtil.setTime(0);
                host.pushArgs(new String[] {"trigger", "0"},
                  false);
                return;
              case 2: // 读档
                int data;
                // loadRecord returns 0 on success; 1 shows the invalid-save message, and any other
                // nonzero code shows the read-error message.
                if ((data = host.loadRecord(1,
                  null)) != 0)
                { // 读档失败
                  host.showText(-1, 0, (data == 1 ?
                    "无效存档" : "读挡错误"), null, true);
                  return;
                }
                return;
              case 3:
                // Preselects the volume column on the current level; action 7 likewise preselects
                // the setting column from settingFlag.
                menu.setCursor(3,
                  GameCanvas.volumeLevel);
                return;
              case 4:
                host.pushArgs(new String[] {"stage", String.valueOf(0), String.valueOf(7)}, false);
                return;
              case 5:
              case 6:
                return;
              case 7:
                menu.setCursor(4,
                  (GameCanvas.settingFlag ? 1 : 0));
                return;
              case 8:
                GameUtil.setTime(0);
                host.pushArgs(new String[] {"trigger", "0"},
                  false);
                return;
              case 9:
                scrollFrames = 1;
                return;
              case 10:
                // If the link cannot be opened the screen stays; otherwise it waits one second
                // before quitting.
                if (!host.openUrl(GameData.moreGamesUrl))
                  return;
                try
                {
                  Thread.sleep(1000);
                } catch (Exception ex) {}
                host.quit();
                return;
              case 11:
                host.quit();
                return;
              case 12:
                // Makes the about panel draw its scrollbar on the next paint.
                aboutScrollFrames = 1;
                return;
            }
          break;
        case 2: // 列表3
          // A press starts hold at 3, and the increment below makes it 4, so the next paintOverlay
          // scrolls one line and resets hold to 1. The next update then finds hold non-zero and
          // clears direction and hold, so the key can fire again. With one overlay draw per
          // update, a held key scrolls a line every second update.
          if (TouchInput.isKeyDown(2) && scrollHold == 0)
          {
            scrollDirection = 1;
            scrollHold = 3; // 设置为3
          }
          else
          if (TouchInput.isKeyDown(3) && scrollHold == 0)
          {
            scrollDirection = -1;
            scrollHold = 3; // 设置为3
          }
          else scrollDirection = 0; // 方向
          if (scrollDirection != 0)
          {
            scrollHold++;
            scrollFrames = 2;
          }
          else scrollHold = 0;
          if (status == 2) // 确定
          {
            menu.pendingMoves = 1;
            return;
          }
          break;
        case 3: // 列表4
          if (status == 2) // 确定
          {
            // The cursor maps to volume 0, 33 or 66. The track is stopped and restarted so the new
            // level applies; at 0, play only records the name for a later replay.
            SoundManager.getInstance().setVolume(cursor * 33);
            SoundManager.getInstance().stop();
            SoundManager.getInstance().play("0.mid", -1);
            GameCanvas.volumeLevel = cursor;
            menu.pendingMoves = 1;
            return;
          }
          break;
        case 4: // 列表5
          if (status == 2) // 确认
          {
            // Entry 0 clears the flag and any other entry sets it.
            GameCanvas.settingFlag = cursor != 0;
            menu.pendingMoves = 1;
            return;
          }
          break;
        case 5: // 列表6
          // Uses the same hold timing as the help column, on the about fields.
          if (TouchInput.isKeyDown(2) && aboutScrollHold == 0)
          {
            aboutScrollDirection = 1;
            aboutScrollHold = 3; // 设置为3
          }
          else
          if (TouchInput.isKeyDown(3) && aboutScrollHold == 0)
          {
            aboutScrollDirection = -1;
            aboutScrollHold = 3; // 设置为3
          }
          else aboutScrollDirection = 0; // 方向
          if (aboutScrollDirection != 0)
          {
            aboutScrollHold++;
            aboutScrollFrames = 2;
          }
          else aboutScrollHold = 0;
          if (status == 2) // 确定
          {
            menu.pendingMoves = 1;
            return;
          }
          break;
      }
    }
  }

  public final void paint(Graphics g)
  {
    g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
    if (!started)
    { // 启动信息
      g.setColor(0x000000);
      g.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
      audioMenu.paintItems(this, g);
      return;
    }
    g.setColor(0xffffff);
    g.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
    // The title image is skipped in the help column, whose overlay covers the whole view.
    if (menu.getColumn(menu.depth) != 2)
      GameData.findResource("title").drawAt(g, 0, 0);
    menu.paintItems(this, g);
  }

  public final boolean paintOverlay(Graphics g, int level)
  {
    // Shifts menu.yOffset down by 94 before the overlay positions below are taken from it.
    menu.yOffset += 94;
    int column = menu.getColumn(level);
    if (started && column == 0)
    { // 列表1
      TileSheet grid = GameData.findResource("title3");
      // The bob offset cycles 0,0,1,1,2,2 with frameCount, e.g. frame 4 gives 4%6/2 = 2, moving
      // the two title3 tiles apart.
      int offset = frameCount % 6 / 2;
      int midX = GameConfig.viewWidth / 2;
      grid.drawTile(g, 0,
        midX - 9, menu.yOffset - 30 - offset);
      grid.drawTile(g, 1,
        midX - 9, menu.yOffset + menu.y + 15 + offset);
      g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
      int count = menu.getColumnItems(level).size();
      int cursor = menu.getCursor(level);
      // Neighbours wrap around: with 5 items, cursor 0 has prev 4 and next 1.
      int prev = cursor - 1;
      if (prev < 0) prev = count - 1;
      int next = cursor + 1;
      if (next == count) next = 0;
      TileSheet picture = GameData.findResource("title2");
      picture.drawAt(g, midX - picture.getWidth() / 2 - 1,
        menu.yOffset - 3);
      grid =
        GameData.findResource("title4");
      // Each extraIds value owns two title4 tiles: the even one draws the selected entry, and the
      // odd one draws its neighbours 18 pixels above and 19 pixels below.
      int y = menu.yOffset;
      int w = grid.getWidth() / 2;
      // 当前项及上下相邻项
      grid.drawTile(g, GameData.extraIds[cursor] * 2,
        midX - w, y);
      grid.drawTile(g, GameData.extraIds[prev] * 2 + 1,
        midX - w, y - 18);
      grid.drawTile(g, GameData.extraIds[next] * 2 + 1,
        midX - w, y + 19);
      g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
      return true;
    }
    if (column == 2)
    { // 列表3
      int w = GameConfig.viewWidth - 7 - menu.padding * 2;
      int h = GameConfig.viewHeight - 3 - menu.padding * 2;
      int tx = menu.padding + 6;
      int ty = menu.padding + 2;
      int sbx = tx + w + 2;
      int pageHeight = h / GameConfig.lineHeight;
      int clipY = 0, totalLines = 0;
      final Graphics gc = g;
      // Because scrollFrames is forced to 1, the full panel and scrollbar are redrawn on every
      // call.
      scrollFrames = 1;
      if (scrollFrames == 1)
      {
        gc.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
        gc.setColor(0x000000);
        gc.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
        MenuList.drawPanel(gc, 4, 2, GameConfig.viewWidth - 8,
          GameConfig.viewHeight - 5, clipY);
        totalLines = GameUtil.drawText(
          helpText, w - 4, -scrollOffset, 16, gc, tx, ty + 4);
      }
      else
      {
        totalLines = GameUtil.drawText(
          helpText, w - 4, 99, 16, gc, tx, ty + 4);
      }
      // The offset stays between pageHeight - totalLines and 0: with 10 visible lines and 25 total
      // lines it ranges from -15 to 0.
      if (scrollHold > 3)
      {
        scrollOffset += scrollDirection;
        if (scrollOffset < pageHeight - totalLines)
          scrollOffset = pageHeight - totalLines;
        if (scrollOffset > 0) scrollOffset = 0;
        scrollHold = 1;
      }
      if (scrollFrames == 1)
      { // 滚动条
        gc.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
        gc.setColor(0x666666);
        gc.fillRect(sbx - 5, ty, 3, h);
        gc.setColor(0xaaaaaa);
        // Bar position and size are proportional to the text. E.g. h=200, 25 lines, a page of 10
        // and offset -15 give barOffset 120 and barHeight 80. A gap of under 2 pixels to the
        // bottom is closed by stretching the bar.
        int barOffset = -scrollOffset * h / totalLines;
        int barHeight = pageHeight * h / totalLines;
        if (Math.abs(barOffset + barHeight - h) < 2)
            barHeight = h - barOffset;
        gc.fillRect(sbx - 5, ty + barOffset, 3, barHeight);
      }
      MenuList.drawFrame(g, 4, 2, GameConfig.viewWidth - 8,
        GameConfig.viewHeight - 5, 0);
      if (scrollFrames > 0) scrollFrames--;
      return true;
    }
    // 列表6
    if (column == 5) { paintAboutText(g);
    return true; }
    return false;
  }

  /**
   * Only the menu's current depth is shown.
   */
  public final boolean showsLevel(int level)
  {
    if (level == menu.depth) return true;
    return false;
  }

  /**
   * These are declared after the constructor, but field initializers run before the constructor
   * body, so audioItems and audioMenu already exist when the constructor fills and sets them.
   */
  private Vector audioItems = new Vector(); // 音乐列表
  private MenuList audioMenu = new MenuList(new Vector[] {audioItems},
    new short[][] {{80, 2, 0, 1, 1, -1, -1}});
  private int aboutScrollOffset; // 滚动位移
  private int aboutScrollDirection; // 滚动方向
  private int aboutScrollHold; // 滚动保持
  private int aboutScrollFrames; // 光标动画

  private void paintAboutText(Graphics g)
  {
    // Adds another 94 to menu.yOffset, so column 5 gets 188 in total together with paintOverlay's
    // shift.
    menu.yOffset += 94;
    int w = GameConfig.viewWidth - 7 - menu.padding * 2;
    int h = GameConfig.viewHeight - 3 - menu.padding * 2;
    int tx = menu.padding + 6;
    int ty = menu.padding + 2;
    int sbx = tx + w + 2;
    int pageHeight = h / GameConfig.lineHeight;
    int clipY = 0, totalLines = 0;
    final Graphics gc = g;
    // As in the help panel, the text is redrawn on every call, but the scrollbar appears only
    // while aboutScrollFrames is 1, which action 12 and scroll presses bring about.
    scrollFrames = 1;
    if (scrollFrames == 1)
    {
      gc.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
      gc.setColor(0x000000);
      gc.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
      MenuList.drawPanel(gc, 4, 2, GameConfig.viewWidth - 8,
        GameConfig.viewHeight - 5, clipY);
      totalLines = GameUtil.drawText(
        GameData.extraText,  w - 4, -aboutScrollOffset, 16, gc, tx, ty + 4);
    }
    else
    {
      totalLines = GameUtil.drawText(
        GameData.extraText, w - 4, 99, 16, gc, tx, ty + 4);
    }
    if (aboutScrollHold > 3)
    {
      aboutScrollOffset += aboutScrollDirection;
      if (aboutScrollOffset < pageHeight - totalLines)
        aboutScrollOffset = pageHeight - totalLines;
      if (aboutScrollOffset > 0) aboutScrollOffset = 0;
      aboutScrollHold = 1;
    }
    if (aboutScrollFrames == 1)
    { // 滚动条
      gc.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
      gc.setColor(0x666666);
      gc.fillRect(sbx - 5, ty, 3, h);
      gc.setColor(0xaaaaaa);
      int barOffset = -aboutScrollOffset * h / totalLines;
      int barHeight = pageHeight * h / totalLines;
      if (Math.abs(barOffset + barHeight - h) < 2)
          barHeight = h - barOffset;
      gc.fillRect(sbx - 5, ty + barOffset, 3, barHeight);
    }
    MenuList.drawFrame(g, 4, 2, GameConfig.viewWidth - 8,
      GameConfig.viewHeight - 5, 0);
    if (aboutScrollFrames > 0) aboutScrollFrames--;
  }
}
