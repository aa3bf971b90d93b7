/*
 * Hosts one of three screens chosen by the inherited mode value (0 logo, 1 title, 2 end).
 * Activation creates the screen and forwards the activation; deactivation forwards it and drops
 * the screen. update and paint forward only while a screen exists.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SceneController extends GameState {

    private GameState scene;

    public SceneController(ScriptEngine engine) {
        super(engine);
    }

    @Override
    public final void onActiveChanged(boolean active) {
        if (active) {
            switch (mode) {
                case 0: scene = new LogoScreen(host); break;
                case 1: scene = new TitleScreen(host); break;
                case 2: scene = new EndScreen(host); break;
            }
            scene.onActiveChanged(true);
        } else {
            scene.onActiveChanged(false);
            scene = null;
            System.gc();
        }
    }

    @Override
    public final void update() {
        if (scene != null) scene.update();
    }

    @Override
    public final void paint(Graphics g) {
        if (scene != null) scene.paint(g);
    }
}
