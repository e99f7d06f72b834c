/*
 * Loads music and sound tracks from one packed resource into media players and plays them on a
 * background thread. Callers post a track with requestTrack or a track to prepare with
 * setPrefetchTrack, and the thread polls these fields, stopping the current player before starting
 * or prefetching another. loadPlayers must run before requests are useful, and release closes
 * every player so a later load can build a different group.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MusicPlayer implements Runnable
{
	public static Player[] players;
	boolean finished = false;
	int currentTrack;
	int requestedTrack;
	int prefetchTrack = -1;

	public MusicPlayer()
	{
		new Thread(this).start();
	}

	public final void run()
	{
		while (!finished)
		{
			// A pending request wins over prefetching; it is cleared after handling, even if the
			// player calls throw.
			if (requestedTrack != -1)
			{
				prefetchTrack = -1;
				try
				{
					int state;
					if (currentTrack != -1 && currentTrack != requestedTrack && (((state = players[currentTrack].getState()) == Player.STARTED) || (state == Player.PREFETCHED)))
						players[currentTrack].stop();
					currentTrack = requestedTrack;
					if (prefetchTrack != requestedTrack && requestedTrack != -1 && players[requestedTrack].getState() != Player.PREFETCHED)
						players[requestedTrack].prefetch();
					if (requestedTrack != -1)
						players[requestedTrack].start();
				}
				catch (Exception ex)
				{
				}
				requestedTrack = -1;
			}
			else
				if (prefetchTrack != -1 && currentTrack != prefetchTrack)
				{
					try
					{
						int state;
						stopCurrent();
						if (((state = players[prefetchTrack].getState()) != Player.STARTED) && (state != Player.PREFETCHED))
							players[prefetchTrack].prefetch();
					}
					catch (Exception ex)
					{
					}
					currentTrack = prefetchTrack;
				}
			Thread.yield();
		}
	}

	final void loadPlayers(int idx) 
	{
		finished = false;

		// Nothing is loaded while players already exist, so switching groups requires release
		// first.
		if (players == null) 
		{
			try 
			{
				players = new Player[15];
				InputStream is = getClass().getResourceAsStream("/08.dd");
				// One leading byte is skipped, then fifteen 8-byte entries follow, with track
				// bodies stored back to back after them.
				is.skip(1);
				byte headers[] = new byte[15*8];
				for (int i = 0; i < headers.length; i++) 
					headers[i] = (byte) is.read();
				int id;
				byte trackData[];
				String mimeType = null;
				int trackCount = 15;
				for (int i = 0; i < trackCount; i++) 
				{
					// Getting music data
					id = 0;
					// Entry bytes 4 to 7 give the body length, least significant first: 0x10,
					// 0x27, 0, 0 gives 16 + 39 * 256 = 10000.
					trackData = new byte[   (GameCanvas.toUnsigned(headers[(i*8)+4])) + 
							(GameCanvas.toUnsigned(headers[(i*8)+5])) * 256 + 
							(GameCanvas.toUnsigned(headers[(i*8)+6])) * 256*256 + 
							(GameCanvas.toUnsigned(headers[(i*8)+7])) * 256*256*256];
					for (int j=0;j< trackData.length;j++)
					{
						trackData[id++] = (byte) is.read();
					}
					mimeType = null;
					switch (i) 
					{
					case 0:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 10:
						mimeType = "audio/midi";
						break;
					case 1:
					case 2:
					case 9:
					case 11:
					case 12:
					case 13:
					case 14:
						mimeType = "audio/x-wav";
						break;
					}
					// Only the tracks of the requested group are turned into players
					if ((idx == 0 && i < 3) || (idx == 1 && i >= 3))
					{
						try 
						{
							ByteArrayInputStream bais = new ByteArrayInputStream(trackData);
							players[i] = Manager.createPlayer(bais, mimeType);
							bais.close(); 
							bais = null;
							GameCanvas.gcAndPause();
						} 
						catch (Exception ex) 
						{
							System.err.println("format not supported, skipping");
						}
					}
				}
				currentTrack = 0;

				is.close();
				is = null;
			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			requestedTrack = -1;
		}
	}

	// Stops the current track if it is playing or prefetched
	protected final boolean stopCurrent()
	{
		try
		{
			if (players[currentTrack].getState() == Player.STARTED || players[currentTrack].getState() == Player.PREFETCHED)
			{
				players[currentTrack].stop();
				return true;
			}
		}
		catch (Exception ex)
		{
		}
		return false;
	}

	// Stops the current track and frees all players
	protected final void release() 
	{
		if (players == null) 
			return;

		try
		{
			if (players[currentTrack].getState() == Player.STARTED || players[currentTrack].getState() == Player.PREFETCHED)
				players[currentTrack].stop();
		}
		catch (Exception ex)
		{

		}

		for (int i = 0; i < players.length; i++) 
			if (players[i] != null) 
				players[i].close();

		players = null;

		GameCanvas.gcAndPause();
	}

	// Requests a certain music track
	protected final void requestTrack(int trackIndex) 
	{
		// Ignored while a request is pending, when sound is off, or for index -1.
		if (GameCanvas.soundEnabled && requestedTrack == -1 && requestedTrack != trackIndex)
			requestedTrack = trackIndex;
	}

	protected final void setPrefetchTrack(int trackIndex) 
	{
		// Prefetch hints are dropped while a request is pending.
		if (requestedTrack == -1)
			prefetchTrack = trackIndex;
	}
}
