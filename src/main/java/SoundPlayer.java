/*
 * Keeps sound data in numbered slots and plays it through one shared MMAPI Player. allocate must
 * run before load, which reads a slot's bytes through Engine.loadData, picks a MIME type from
 * their leading bytes and wraps them in a stream. play builds a Player for a slot and reuses it
 * while the same slot plays again, with currentSlot recording the slot of the last built player.
 * Every call except allocate and load does nothing while GameScreen.soundEnabled is false.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer {

	private static ByteArrayInputStream[] streams;
	static Player player;
	private static String[] mimeTypes;
	private static int currentSlot;


	static {
		streams = null;
		player = null;

		mimeTypes = null;

		// -2 matches no slot; currentSound reports -1 while no player exists.
		currentSlot = -2;
	}



	static void allocate(int count) {
		mimeTypes = new String[count];
		streams = new ByteArrayInputStream[count];

	}

	static boolean isPlaying() {
		if (!GameScreen.soundEnabled)
			return false;
		if (player == null)
			return false;
		if (player.getState() != Player.STARTED)
			return false;

		return true;
	}

	/**
	 * The first byte, or the first five for AMR, picks the MIME type; other data leaves the slot's
	 * type as it was, null after allocate. The work runs between GameScreen.beginLoading and
	 * endLoading.
	 */
	static void load(String pack, int slot) {
		if (slot < 0)
			return;
		GameScreen.beginLoading(pack);
		byte data[] = Engine.loadData(slot);
		if (data[0] == 82) {
			mimeTypes[slot] = "audio/x-wav";
		} else if (data[0] == 77) {
			mimeTypes[slot] = "audio/midi";
		} else if (data[0] == 35 && data[1] == 33 && data[2] == 65 && data[3] == 77 && data[4] == 82) {
			mimeTypes[slot] = "audio/amr";
		}

		try {
			streams[slot] = new ByteArrayInputStream(data);
			System.out.println("load ........................");
		} catch (Exception exception) {
			(new StringBuffer()).append(">@--------sound createPlayer() exception: ")
					.append(exception);
		}
		GameScreen.endLoading();
	}

	/**
	 * Drops the slot's data and type; the shared player is not touched.
	 */
	static void unload(int slot) {
		if (!GameScreen.soundEnabled)
			return;
		if (slot < 0) {
			return;
		}
		mimeTypes[slot] = null;
		streams[slot] = null;

	}

	static void play(int slot, int loop, int loopCount) {
		if (!GameScreen.soundEnabled)
			return;
		if (slot < 0)
			return;

		if (slot == 5)
			loop = 1;

		// Slots 3 and 4 stop whatever is playing so they can start, while any other slot is
		// ignored as long as a player is started.
		if ((slot == 3 || slot == 4) && player != null && player.getState() == Player.STARTED) {
			stopPlayer();
		}

		try {
			if (streams[slot] == null)
				return;
			if (player != null && player.getState() == Player.STARTED)
				return;
			// The player is rebuilt when the slot changes or when none was made. The stream is reset
			// because a previous player may have consumed it.
			if (currentSlot != slot || player == null) {
				currentSlot = slot;
				if (player != null) {
					player.stop();
					player.close();
					player = null;
				}
				streams[slot].reset();
				(new StringBuffer()).append("SSSSS- Snd_PlayExec: createPlayer: ").append(slot);
				player = Manager.createPlayer(streams[slot], mimeTypes[slot]);
				player.realize();
				player.prefetch();
			}

			// loopCount, not loop, sets the loop count. A value of 0 becomes a single play,
			// and slots 0 to 2 loop 100 times.
			if (loopCount == 0) {
				loopCount = 1;
			}

			if (slot == 1 || slot == 2 || slot == 0) {
				loopCount = 100;
			}
			player.setLoopCount(loopCount);
			(new StringBuffer()).append("SSSSS- Snd_PlayExec: start: ").append(slot);
			player.start();

		} catch (Exception exception1) {
			exception1.printStackTrace();
		}
	}

	final static void stop(int slot) {
		if (!GameScreen.soundEnabled)
			return;
		try {
			if (player == null)
				return;
			// A player in any state but PREFETCHED is stopped.
			if (player.getState() == Player.STARTED || player.getState() != Player.PREFETCHED) {
				(new StringBuffer()).append("SSSSS- Snd_Stop ed channel: ").append(slot);
				player.stop();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private static void stopPlayer() {
		if (!GameScreen.soundEnabled)
			return;
		try {
			if (player == null)
				return;
			if (player.getState() == Player.STARTED || player.getState() != Player.PREFETCHED)
				player.stop();

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Reports the slot of the last built player, even after that player has stopped.
	 */
	static int currentSound() {
		if (!GameScreen.soundEnabled)
			return -1;
		if (player == null)
			return -1;

		return currentSlot;
	}

}
