/*
 * Wraps one MMAPI Player built from a class-path resource of the given MIME type and prefetched in
 * the constructor, so playback can begin without loading. playSound() starts it unless it is
 * already playing and tracks a remaining-play count set by set_PlayCount(). stop() halts playback,
 * and close() releases the player and its stream. The volume methods use a VolumeControl that is
 * looked up again if the first lookup found none. If loading fails, playerObj stays null and every
 * method then does nothing, returning false, 0, or true for playSound() and close().
 */
package sound_util;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * load and play media files
 */
public class soundObj {
	private Player playerObj;

	private InputStream tempStream;

	private VolumeControl vol_Control;

	private int PlayCount;

	public static final String TONE = "audio/x-tone-seq";

	public static final String WAV = "audio/X-wav";

	public static final String MIDI = "audio/midi";

	public static final String MP3 = "audio/mpeg";

	public soundObj(String fileName, String mediaKind) {
		try {
			tempStream = getClass().getResourceAsStream(fileName); // 1.指定音樂串流來源的路徑
			if (tempStream == null) {
				// A missing resource becomes an IOException, so it is reported like other load
				// errors and leaves playerObj null.
				throw new IOException("no resource " + fileName);
			}
			tempStream.mark(0);
			playerObj = Manager.createPlayer(tempStream, mediaKind); // 2.建立音樂播放器
			// prefetch moves the player to PREFETCHED and acquires its resources, so a later
			// start() has less to do.
			playerObj.prefetch(); // 3.取得播放器使用權
		} catch (IOException ioError) {
			ioError.printStackTrace();
			System.out.println("Loading Media files failed !");
		} catch (MediaException mediaError) {
			mediaError.printStackTrace();
			System.out.println("Loading Media files failed !");
		}
		// 取得控制playerObj的VolumeControl物件vc
		if (playerObj != null) {
			// getControl returns null when the player has no volume control; setVolume() and
			// getVolume() retry the lookup.
			vol_Control = (VolumeControl) playerObj.getControl("javax.microedition.media.control.VolumeControl");
		}
	}

	// 設定播放位置（媒體時間）
	public void setMediaTime(int time) {
		if (playerObj != null) {
			try {
				// Player.setMediaTime takes microseconds, so 1000000 seeks to one second; errors
				// are ignored.
				playerObj.setMediaTime(time);
			} catch (MediaException e) {
			}
		}
	}

	public boolean IsMusicStop() {
		boolean temp = false;
		if (playerObj != null) {
			// A player returns to PREFETCHED when stopped or when its media ends, so this is true
			// then. It is false while playing, after close, or when nothing loaded.
			if (playerObj.getState() == Player.PREFETCHED) {
				temp = true;
			}
		}
		return temp;
	}

	public boolean playSound() {
		try {
			if (playerObj != null) {
				// A negative count sets the loop count to -1, which plays without end.
				if (PlayCount < 0) // 放< 0，就會連續播放
				{
					playerObj.setLoopCount(-1);
				}
				// Calling this while the player is playing does nothing, so it can run every
				// frame, and the count drops only on a real start. A count of 0 still plays. Set 2
				// and start twice, and get_PlayCount() then gives 0.
				if (playerObj.getState() != Player.STARTED) {
					playerObj.start();
					if (PlayCount > 0) {
						PlayCount--;
					}
				}
			}
		} catch (MediaException mediaError) {
			System.out.println("Playing media files failed !");
		}

		return true;
	}

	public boolean stop() {
		if (playerObj != null) {
			try {
				playerObj.stop();
			} catch (MediaException mediaError) {
				System.out.println("Stopping media files failed !");
			}
			return true;
		}

		return false;
	}

	public boolean close() {
		if (playerObj != null) {
			// Playback is stopped first; then any player not yet closed is closed, and the source
			// stream is released.
			if (playerObj.getState() == Player.STARTED) {
				try {
					playerObj.stop();
				} catch (MediaException mediaError) {
				}
			}
			if (playerObj.getState() != Player.CLOSED) {
				try {
					playerObj.stop();
					playerObj.close();
				} catch (MediaException mediaError) {
					System.out.println("Stopping media files failed !");
				}
			}
		}
		try {
			if (tempStream != null) {
				tempStream.close();
			}
		} catch (IOException ioError) {
		}
		return true;
	}

	// 設定要播放次數
	// 如果要連續播放的話就傳一個負數
	public void set_PlayCount(int Count) {
		PlayCount = Count;
	}

	// 取得剩多少次
	public int get_PlayCount() {
		return PlayCount;
	}

	public boolean setVolume(int vol) {
		if (playerObj != null) {
			// Levels outside 0 to 100 return false and change nothing; they are not clamped.
			if (vol >= 0 && vol <= 100) {
				if (vol_Control != null) {
					vol_Control.setLevel(vol);
					return true;
				} else {
					// The control is fetched again here when it was missing at construction. A
					// player without one changes nothing and returns false.
					vol_Control = (VolumeControl) playerObj.getControl("javax.microedition.media.control.VolumeControl");
					if (vol_Control != null) {
						vol_Control.setLevel(vol);
						return true;
					}
				}
			}
		}
		return false;
	}

	public int getVolume() {
		if (playerObj != null) {
			if (vol_Control != null) {
				return vol_Control.getLevel();
			} else {
				vol_Control = (VolumeControl) playerObj.getControl("javax.microedition.media.control.VolumeControl");
				if (vol_Control != null) {
					return vol_Control.getLevel();
				}
			}
		}

		// With no player or no volume control this returns 0, the same as a muted level.
		return 0;
	}
}
