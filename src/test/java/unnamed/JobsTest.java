package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.After;
import org.junit.Test;

/** One test a job: the MIDlet in the emulator, played with its keys. */
public class JobsTest {

    private Game game;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void startShowsTheLogoPagesThenTheTitle() {
        game = Game.start();
        assertEquals(240, game.statics("unnamed.GameConfig", "viewWidth"));
        assertEquals("1", game.statics("unnamed.GameData", "name"));
        assertNotNull(game.statics("unnamed.GameData", "extraText"));
        assertEquals(8, ((int[]) game.statics("unnamed.GameData", "extraIds")).length);
        game.waitFor("the logo pages", () -> "OtherScreen".equals(game.scene()));
        Object logos = get(game.world(), "layers");
        game.waitFor("the third logo page", 20000,
                () -> "OtherScreen".equals(game.scene()) && getInt(get(game.current(), "scene"), "pageIndex") == 2);
        game.waitFor("the title", 20000, () -> "ArchiveScreen".equals(game.scene()));
        assertNotNull(logos);
        assertNull(game.callStatic("unnamed.GameData2", "findResource", "other_0"));
    }

    @Test
    public void soundPromptThenTitleMusic() {
        game = Game.start();
        game.waitFor("the sound prompt", 30000, () -> "ArchiveScreen".equals(game.scene()));
        assertFalse((Boolean) game.statics("unnamed.ArchiveScreen", "started"));
        game.press(DOWN);
        game.press(FIRE);
        game.waitFor("the title menu", () -> (Boolean) game.statics("unnamed.ArchiveScreen", "started"));
        Object sound = game.callStatic("unnamed.SoundManager", "getInstance");
        assertEquals(0, getInt(sound, "volume"));
        assertEquals("0.mid", get(sound, "currentName"));
    }

    @Test
    public void newGameSetsUpThePartyAndTheVillage() {
        game = Game.start().newGame();
        assertEquals(2, game.party().size());
        assertEquals("李逍遥", get(game.fighter(0), "name"));
        assertEquals("林月如", get(game.fighter(1), "name"));
        assertEquals(100, game.money());
        assertEquals(3, game.count(1));
        assertEquals(1, getInt(game.map(), "mapId"));
        assertEquals(10, game.position()[0]);
        assertEquals(12, game.position()[1]);
        assertEquals("5.mid", get(game.callStatic("unnamed.SoundManager", "getInstance"), "currentName"));
    }
}
