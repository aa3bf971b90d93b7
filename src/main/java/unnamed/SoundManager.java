/*
 * Plays one audio resource at a time from /audio through a single lazily created instance, as MIDI
 * when the name contains .mid and as WAV otherwise. play, stop and setVolume share the player, its
 * volume control, and the remembered name and loop count. stop releases the player and forgets the
 * name.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{
  private static SoundManager instance;
  private boolean loading;
  private Player player;
  private VolumeControl volumeControl;
  private int volume = 100;
  public String currentName;
  private int loopCount;

  private SoundManager() {}

  public static SoundManager getInstance()
  {
    if (instance == null) instance = new SoundManager();
    return instance;
  }

  public final void setVolume(int vol)
  {
    if (vol != 0)
    {
      // play at volume 0 records the name without making a player, so raising the volume from 0
      // replays that track; after stop the name is gone and nothing replays.
      boolean wasOff = volume == 0;
      volume = vol;
      if (volumeControl == null)
      {
        if (wasOff && currentName != null)
          play(currentName, loopCount);
      }
      else volumeControl.setLevel(volume);
    }
    else
    {
      stop();
      volume = 0;
    }
  }

  public final void play(String name, int loop)
  {
    // The request is ignored while another is loading, or when the same track already has a
    // player.
    if (!loading && (currentName == null || !currentName.equals(name) || player == null))
    {
      loading = true;
      stop();
      currentName = name;
      loopCount = loop;
      InputStream stream = null;
      if (volume > 0)
      try
      {
        stream = getClass().getResourceAsStream("/audio/" + name);
        if (name.indexOf(".mid") >= 0)
          player = Manager.createPlayer(stream, "audio/midi");
        else player = Manager.createPlayer(stream, "audio/x-wav");
        if (player.getState() == Player.UNREALIZED) player.realize();
        if (player.getState() == Player.REALIZED) player.prefetch();
        volumeControl = (VolumeControl) player.getControl("VolumeControl");
        volumeControl.setLevel(volume);
        player.setLoopCount(loop);
        player.start();
      }
      catch (Exception ex) { stop(); if (stream != null) try { stream.close(); } catch (Exception closing) {} }
      loading = false;
    }
  }

  public final void stop()
  {
    currentName = null;
    volumeControl = null;
    try
    {
      // With no player the call throws and the catch absorbs it, so stop can run at any time.
      if (player.getState() == Player.STARTED)
        player.stop();
      if (player.getState() == Player.PREFETCHED)
        player.deallocate();
      player.close();
    } catch (Exception ex) {}
    player = null;
    System.gc();
  }
}
