/*
 * Shows three images from "/other.bin" one after another, each centred on a white screen, then
 * asks the host for "stage" with arguments "0" and "1". The images are loaded when the state
 * becomes active and removed when it goes inactive, so paint depends on activation having run.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LogoScreen extends GameState {
   private int timer;
   private int pageIndex;
   private String[] pageNames;

   public LogoScreen(ScriptEngine a_scriptEngine) {
      super(a_scriptEngine);
      this.pageNames = new String[]{"other_0", "other_1", "other_2"};
   }

   public final void onActiveChanged(boolean a_active) {
      if(a_active) {
         for(int i = 0; i < this.pageNames.length; i++) {
            GameData.loadResource("/other.bin", this.pageNames[i]);
         }
         this.pageIndex = 0;
         this.timer = 0;
      }
      else {
         for(int i = 0; i < this.pageNames.length; i++) {
            GameData.removeResource(this.pageNames[i]);
         }
      }
   }

   public final void update() {
      // The test runs before the increment, so pages 0 and 1 advance on the update that sees timer
      // 33. The last page waits for timer 65, twice as long.
      int durationFactor = this.pageIndex == 2?4:2;
      if(this.timer > 16 * durationFactor)
         if(this.pageIndex < this.pageNames.length - 1) {
            ++this.pageIndex;
            this.timer = 0;
         }
         else
            host.pushArgs(new String[]{"stage", "0", "1"}, false);

      ++this.timer;
   }

   public final void paint(Graphics a_gfx) {
      a_gfx.setColor(16777215);
      a_gfx.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
      TileSheet page = GameData.findResource(this.pageNames[this.pageIndex]);
      page.drawAt(a_gfx, (GameConfig.viewWidth - page.getWidth()) / 2, (GameConfig.viewHeight - page.getHeight()) / 2);
   }
}
