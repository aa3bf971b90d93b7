/*
 * Shows a script message box, reveals its text two characters per paint in pages of two lines, and
 * can offer a row of choices. show opens the box and raises the engine's blockCount and
 * pauseCount. update reads keys and lowers both counters again when the box closes. paint both
 * draws the box and advances the reveal, so the two methods share textComplete, charsShown and
 * revealFrom. In quick mode the box is a centred single line that closes on a timer.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Dialog {
  public ScriptEngine owner;
  private boolean open;

  public int x;
  public int y;
	private String text;
	private String options;
	private Vector items = new Vector();
	private int selectedIndex;
	/**
	 * Index of the first character drawn on the current page. Earlier characters only replay
	 * colour toggles.
	 */
	private int revealFrom;
	private int charsShown;
	private boolean autoClose;
	private int icon;
	/**
	 * True while characters are still being revealed. False once a page is full or all text is
	 * shown and a key press is awaited.
	 */
	private boolean textComplete;
	private int frame;
	private int timer;
	private int width;
	private int height;

	public Dialog(ScriptEngine engine) {
    owner = engine;
	}

	public final boolean isClosed() {
		if (!open) {
			return true;
		} else {
			return false;
		}
	}

	public final void show(String speaker, int portrait, String message, String optionText, boolean quick) {
		if (open) {
      return;
    }
		icon = portrait;
		// Each increment here is matched by the decrement when update closes the box.
		owner.blockCount++;
		owner.pauseCount++;
		StringBuffer buffer = new StringBuffer();
		// The parentheses around the speaker make paint draw the name in the highlight colour.
		if (speaker != null) {
      buffer.append('(').append(speaker).append('\uff1a').append(')');
    }
		if (message.length() > 0) {
      buffer.append(message);
    }
		text = buffer.toString();
		options = optionText;
		autoClose = quick;
		textComplete = true;
		open = true;
		timer = 0;
		charsShown = 0;
		revealFrom = 0;
		// Quick boxes fit the message width plus 4 and show every character at once. Normal boxes
		// span the view minus 4-pixel margins at the bottom.
		if (quick) {
			width = GameUtil.stringWidth(message) + 4;
			height = GameConfig.lineHeight;
			x = (GameConfig.viewWidth - width) / 2;
			y = (GameConfig.viewHeight - height) / 2;
			charsShown = message.length();
		} else {
			width = GameConfig.viewWidth - 8;
			height = GameConfig.lineHeight * 2 + 6;
			x = 4;
			y = GameConfig.viewHeight - height - 3;
		}
		if (optionText != null) {
			selectedIndex = 0;
			items.removeAllElements();
			// options are separated by '|'
			int i = 0;
			// "Yes|No" yields "Yes" and "No". A trailing '|' adds an empty last item.
			for (int j = 0; j < optionText.length(); j++) {
				if (optionText.charAt(j) == '|') {
					items.addElement(optionText.substring(i, j));
					i = j + 1;
				}
			}

			items.addElement(optionText.substring(i, optionText.length()));
		}
	}

	public final void update() {
		if (!open) {
      return;
    }
		boolean close = false;
		if (autoClose) {
			// Quick boxes close on the 26th update after show.
			if (++timer > 25) {
				close = true;
			}
		} else {
      // Keys are read only while a page waits, after paint has cleared textComplete.
      if (!textComplete) {
        if (TouchInput.isKeyDown(6)) {
          textComplete = true;
          // paint set charsShown one past the character that overflowed, so the next page starts
          // with that character.
          revealFrom = charsShown - 1;
          // The box closes on a press made after the whole text is visible.
          if (charsShown == text.length()) {
            close = true;
          }
          TouchInput.releaseAllKeys();
        }
        if (options != null) {
          if (TouchInput.isKeyDown(4)) {
            if (--selectedIndex < 0) {
              selectedIndex = 0;
            }
            TouchInput.releaseAllKeys();
          }
          if (TouchInput.isKeyDown(5)) {
            if (++selectedIndex >= items.size()) {
              selectedIndex = items.size() - 1;
            }
            TouchInput.releaseAllKeys();
          }
        }
      }
    }
		if (close) {
      if (options != null) {
        // The chosen option index is handed to the engine on close.
        owner.flagCounter = selectedIndex;
      }
      open = false;
      owner.blockCount--;
      owner.pauseCount--;
    }
		frame++;
	}

	public final void paint(Graphics graphics) {
		if (!open) {
      return;
    }
		MenuList.drawPanel(graphics, x, y, width, height, 0);
		if (icon > 0) {
			TileSheet face = FaceCache.loadFace(icon);
			// Portraits 1 to 10 sit at the right edge and higher numbers at the left, just above
			// the box.
			face.drawAt(graphics, icon <= 10 ? (int)(GameConfig.viewWidth - face.getWidth()) : 0, y - face.getHeight() - 3);
		}
		int i = 0;
		int j = x;
		int k = y;
		graphics.setColor(0xffffff);
		if (!autoClose) {
			TileSheet sheet = GameData.findResource("ascii");
			j += 4 - 1;
			k += 5 - 1;
	   charLoop:
			for (int l = 0; l < charsShown; l++) {
				char c;
				// '(' and ')' toggle the highlight colour, '|' advances to the next line
				if ((c = text.charAt(l)) == '(') {
          graphics.setColor(0xfff082);
        } else if (c == ')') {
          graphics.setColor(0xffffff);
        } else if (c == '|') {
          // Pushing the pen a full width right forces the next printable character to wrap.
          if (l >= revealFrom) {
            j += width;
          }
        } else if (c == '"') {
        } else if (l >= revealFrom) {
          // Wrapping to a third line ends the page. charsShown is cut to include the overflowing
          // character, and the reveal stops until a key is pressed.
          if (j - x > (width - GameConfig.lineGap) - 3) {
            if (++i >= 2) {
              charsShown = l + 1;
              textComplete = false;
              break charLoop;
            }
            j = x + 4 - 1;
            k += GameConfig.lineHeight;
          }
          // Characters beyond the Latin-1 range use the device font with a four-way dark outline.
          // Other characters come from the ascii sheet, where '!' is tile 0.
          if (c > '\377') {
            int color = graphics.getColor();
            graphics.setColor(0x4d2507);
            graphics.drawChar(c, j, k + 1, 0);
            graphics.drawChar(c, j, k - 1, 0);
            graphics.drawChar(c, j + 1, k, 0);
            graphics.drawChar(c, j - 1, k, 0);
            graphics.setColor(color);
            graphics.drawChar(c, j, k, 0);
            j += GameConfig.lineGap;
          } else {
            sheet.drawTile(graphics, c - 33, j, k + 1);
            // Resets the clip to the whole view after each sheet tile.
            graphics.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
            j += GameConfig.fontPadding;
          }
        }
      }
			if (!textComplete) {
				if (options == null) {
					// The waiting marker bobs over a 4-pixel cycle driven by the frame counter.
					GameData.findResource("flag").drawAt(graphics, GameConfig.viewWidth / 2 - 5, GameConfig.viewHeight - 6 - 3 + frame % 4);
				} else {
					// Options sit in a row on the line below the text, and the selected one gets a
					// filled box 8 pixels wider than its label.
					k += GameConfig.lineHeight;
					j = x + 4 - 1;
					for (int item = 0; item < items.size(); item++) {
						String s = (String)items.elementAt(item);
						int textWidth = GameUtil.stringWidth(s);
						if (item == selectedIndex) {
							graphics.setColor(0x916c48);
							graphics.fillRect(j, k, textWidth + 8, GameConfig.lineHeight);
						}
						graphics.setColor(0x733a0f);
						graphics.drawString(s, j + 4, k + 1, 0);
						graphics.drawString(s, j + 4, k - 1, 0);
						graphics.drawString(s, j + 4 + 1, k, 0);
						graphics.drawString(s, j + 4 - 1, k, 0);
						graphics.setColor(0xffffff);
						graphics.drawString(s, j + 4, k, 0);
						j += textWidth + 8;
					}

				}
			} else {
        int length;
				// Each paint reveals two more characters, capped at the text length. Once all text
				// is visible the box switches to waiting.
				if (charsShown < (length = text.length())) {
					charsShown += 2;
					if (charsShown >= length) {
						charsShown = length;
          }
				} else
					textComplete = false;
			}
		} else {
			GameUtil.drawText(text, 0, 0, 0, graphics, j + 2, k + 1);
		}
		MenuList.drawBorder(graphics, x, y, width, height, 0, 0);
	}
}
