/*
 * Base for screens driven by a ScriptEngine: subclasses implement update and paint and may
 * override the activation callback and drawing hooks, whose defaults return false or do nothing,
 * except showsLevel, which returns true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameState {

	public ScriptEngine host;

	public boolean active;
	public int mode;
	public boolean visible = true;

	public GameState(ScriptEngine owner) {
		host = owner;
	}

	/**
	 * mode is always stored, but onActiveChanged runs only when active actually flips, so
	 * repeating the same value fires no callback.
	 */
	public final void setState(boolean active, int mode) {
		this.mode = mode;
		if (this.active != active) {
			this.active = active;
			onActiveChanged(active);
		}

		System.gc();
	}

	public void onActiveChanged(boolean active) {
	}

	public abstract void update();

	public abstract void paint(Graphics g);

	public boolean showsLevel(int key) {
		return true;
	}

	public boolean paintOverlay(Graphics g, int pass) {
		return false;
	}

	public boolean paintItem(Graphics g, int index, Object item, int x, int y, int selectedIndex) {
		return false;
	}

	public void paintEntry(Graphics g, int index, Object entry, int x, int y) {
	}
}
