/*
 * Shows the end-of-game screen. On activation it stops sound and picks one of two results from
 * whether the first fighter in the host's list is stunned. paint draws that result's text centred
 * in white on black, and update asks the host for "reset" once the timer reaches 32.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EndScreen extends GameState {
   private int endState;
   private int timer;

   public EndScreen(ScriptEngine a_scriptEngine) {
      super(a_scriptEngine);
   }

   public final void onActiveChanged(boolean a_active) {
      SoundManager.getInstance().stop();
      if(a_active) {
         Fighter player;
         // Element 0 of host.fighters is taken as the player: stunned selects result 0 and not
         // stunned selects result 1, so exactly one assignment runs.
         if ((player = (Fighter) host.fighters.elementAt(0)).stunned) {
            this.endState = 0;
         }

         if (!player.stunned) {
            this.endState = 1;
         }
      }
   }

   public final void update() {
      // timer starts at zero with the object and is not cleared on activation, so this equality
      // matches on one update only.
      if (this.endState == 0 && this.timer == 32) {
         host.pushArgs(new String[]{"reset"}, true);
      }

      if(this.endState == 1 && this.timer == 32)
         host.pushArgs(new String[]{"reset"}, true);

      ++this.timer;
   }

   public final void paint(Graphics a_gfx) {
      a_gfx.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
      a_gfx.setColor(0);
      a_gfx.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
      if (this.endState == 0) {
         a_gfx.setColor(16777215);
         String gameOverText = "游戏结束";
         a_gfx.drawString(gameOverText, (GameConfig.viewWidth - GameUtil.stringWidth(gameOverText)) / 2, (GameConfig.viewHeight - GameConfig.lineGap) / 2, 0);
      }

      if(this.endState == 1) {
         a_gfx.setColor(16777215);
         String clearedText = "游戏通关";
         a_gfx.drawString(clearedText, (GameConfig.viewWidth - GameUtil.stringWidth(clearedText)) / 2, (GameConfig.viewHeight - GameConfig.lineGap) / 2, 0);
      }
   }
}
