/*
 * Gathers two inputs for a pull stream and reports its kind and seek mode to the session's
 * listener once both are present. The first input is the listeninfo reply to the listen command
 * sent in onStart; the second is the player info passed to setPlayerInfo. The reply arrives
 * through a shared, non-exclusive receiver on the parent session. For an on-demand osa-seek stream
 * whose reply had no duration, reporting waits until setDurationFromUrl supplies one. After
 * reporting, resolved is set and resolvedCallback runs once.
 */
package prirono.playback;

import prirono.client.ProtocolConstants;
import prirono.collections.util.IIterator;
import prirono.collections.util.MultiStreamInfoMap;
import prirono.Log;
import prirono.util.AttributeParser;
import prirono.util.StringUtil;
import prirono.util.TimeFormat;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlNodeBase;

public final class ListenInfoResolver
	extends prirono.syncexec2.CancellableOperation
	implements prirono.client.NodeSink, ProtocolConstants
{
	/* parent session */
	private PullSession session;

	/* listen info data */
	private boolean live;
	/**
	 * Each is -1 while unknown or unparsable; hasDvrRange and the duration checks in resolve test
	 * for exactly that value.
	 */
	private long minLatency, maxLatency, duration;
	private String playerId;
	private XmlNodeBase streamConfig;
	private boolean hasPlayerId = false;
	/**
	 * Filled by setPlayerInfo; in resolve, nativeSeek is checked before osaSeek, so it wins when
	 * both are true.
	 */
	private boolean nativeSeek, osaSeek, hasCuePoints;
	/**
	 * Stays null unless the reply had a multistream child; it maps each base stream name to its
	 * bitrate.
	 */
	private MultiStreamInfoMap multiStreamInfo;

	/**
	 * True if the duration was set from the url.
	 */
	private boolean durationFromUrl;

	/* log */
	private final String logTag;
	/**
	 * Set only at the end of a resolve that got past its wait checks; canResolveNow and isResolved
	 * read it.
	 */
	private boolean resolved = false;

	/** if the result is not here yet, this gets called later. */
	public Runnable resolvedCallback = null;


	public ListenInfoResolver(PullSession parent)
	{
		super(parent.component);

		this.session = parent;
		// Live is the starting value; accept sets it to false only for type "ond".
		live = true; // if ondemand, this gets overwritten later.
		streamConfig = null;
		maxLatency = minLatency = duration = -1;
		multiStreamInfo = null;
		logTag = parent.logTag + "-lis";
	}



	private long dvrLength()
	{
		// Width of the DVR window, for example minLatency 5000 and maxLatency 65000 give 60000;
		// only meaningful when hasDvrRange is true.
		return maxLatency - minLatency;
	}

	private boolean hasDvrRange()
	{
		return (maxLatency != -1) && (minLatency != -1);
	}

	/** returns duration if ondemand, the dvr length if live with dvr, and -1 otherwise */
	public long getResolvedDuration()
	{
		// Example: an on-demand stream with no duration gives -1, and a live stream with latencies
		// 0 and 30000 gives 30000.
		if (!live)
		{
			return duration;
		}
		if (hasDvrRange())
		{
			return dvrLength();
		}
		return -1;
	}

	public boolean isResolved()
	{
		return resolved;
	}

	/** true once the listeninfo reply has been parsed */
	private boolean hasListenInfo()
	{
		return isSuccessful();
	}

	/**
	 * return true if this is an on-demand osa-seek stream whose listeninfo
	 * had no duration, and no duration has been set from the url yet.
	 */
	public boolean canResolveNow()
	{
		// This is the one state in which resolve deliberately holds back, because without a
		// duration the osa-seek branch would have to report no seek.
		return !resolved && hasListenInfo() && !live && !nativeSeek && osaSeek && duration == -1 && !durationFromUrl;
	}

	public void setDurationFromUrl(long duration)
	{
		// In every other state the call does nothing, so a url duration never replaces one from
		// listeninfo and a second call is ignored.
		if (canResolveNow())
		{
			Log.log("Setting resolved duration from url: " + duration, 15, logTag);
			this.duration = duration;
			// Set before resolve so that canResolveNow turns false and no longer blocks resolve.
			this.durationFromUrl = true;
			resolve();
		}
	}

	private void resolve()
	{
		// Returns early until listeninfo and player info are both present and no url duration is
		// awaited; setPlayerInfo, setDurationFromUrl and resolveFor each call resolve again.
		if (!hasListenInfo() || !hasPlayerId || canResolveNow())
		{
			Log.log("Can not report result (yet?). Got listeninfo ok: " + hasListenInfo() + ", got player-id: " + hasPlayerId, 15, logTag);
			return;
		}

		Log.log("Resolving now.", 15, logTag);
		String availableFormats = null;
		String rejectedFormats = null;

		if (multiStreamInfo != null)
		{
			// The names and bitrates arrays run in parallel, in the key order of the map.
			final String[] names = new String[multiStreamInfo.size()];
			final int[] bitrates = new int[multiStreamInfo.size()];
			final Object[] keys = multiStreamInfo.keys();
			for (int i = 0; i < keys.length; i++)
			{
				names[i] = (String)keys[i];
				bitrates[i] = (int)multiStreamInfo.get(names[i]);
			}
			session.listener.gotMultiStreamInfo(names, bitrates);
		}

		if (streamConfig != null)
		{
			session.listener.gotStreamConfiguration(streamConfig.toString());
		}

		// A live stream reports seek only when it has both a DVR range and a seek flag; any other
		// live case is reported as no seek.
		if (live)
		{
			if (hasDvrRange())
			{
				if (nativeSeek)
				{
					Log.log("Initializing live stream with native DVR (" + TimeFormat.formatCompact(dvrLength()) + "). Player-id: " + hasPlayerId, 15, logTag);
					session.listener.resolvedNativeSeek(true, playerId);
				}
				else if (osaSeek)
				{
					Log.log(
						"Initializing live stream with osa DVR: " + TimeFormat.formatCompact(dvrLength()) + " " +
							"(minLat: " + TimeFormat.formatCompact(minLatency) + ", maxLat: " + TimeFormat.formatCompact(maxLatency) + "). " +
							"(cue points?: " + hasCuePoints + "). " +
							"Player-id: " + hasPlayerId, 15, logTag);
					// For live osa seek the DVR window length is passed as the seekable span.
					session.listener.resolvedOsaSeek(true, dvrLength(), playerId);
				}
				else
				{
					Log.log("Listeninfo says that there is DVR, but selplayertype says that neither native-seek nor osa-seek is possible. " + "(minLat: " + TimeFormat.formatCompact(minLatency) + ", maxLat: " + TimeFormat.formatCompact(maxLatency) + "). " + "We tell the api-user that it is a non-DVR live stream.", 10, logTag);
					session.listener.resolvedNoSeek(true, playerId);
				}
			}
			else
			{
				Log.log("Initializing live stream (without DVR). Player-id: " + hasPlayerId, 15, logTag);
				session.listener.resolvedNoSeek(true, playerId);
			}
		}
		else
		// not live, but ondemand
		{
			if (nativeSeek)
			{
				Log.log("Initializing on-demand native seek stream. Player-id: " + hasPlayerId, 15, logTag);
				session.listener.resolvedNativeSeek(false, playerId);
			}
			else if (osaSeek)
			{
				// Without a duration the osa seek range is unknown, so this case falls back to no
				// seek.
				if (duration != -1)
				{
					Log.log("Initializing on-demand osa seek stream. Duration: " + TimeFormat.formatCompact(duration) + "(is from url:" + durationFromUrl + ") . Player-id: " + hasPlayerId, 15, logTag);
					session.listener.resolvedOsaSeek(false, duration, playerId);
				}
				else
				{
					Log.log("Neither listeninfo nor the first url had a duration for this on-demand stream, but selplayertype says that osaseek is possible. ", 10, logTag);
					session.listener.resolvedNoSeek(false, playerId);
				}
			}
			else
			{
				Log.log("Selplayertype says that neither native-seek nor osa-seek nor cue-points is possible for this ondemand stream. " + "(minLat: " + TimeFormat.formatCompact(minLatency) + ", maxLat: " + TimeFormat.formatCompact(maxLatency) + "). " + "We tell the api-user that it is a non-DVR live stream.", 10, logTag);

				session.listener.resolvedNoSeek(false, playerId);
			}
		}
		// Set before the callback so that the callback already sees isResolved as true; clearing
		// the field before running it means it runs at most once per assignment.
		resolved = true;
		if (resolvedCallback != null)
		{
			final Runnable cb = this.resolvedCallback;
			resolvedCallback = null;
			cb.run();
		}
	}

	public void setPlayerInfo(final String playerId,
		final boolean nativeSeek,
		final boolean osaSeek,
		final boolean hasCuePoints)
	{
		// The flag records that this call happened, so a null playerId still lets resolve proceed.
		this.hasPlayerId = true;
		this.playerId = playerId;
		this.nativeSeek = nativeSeek;
		this.osaSeek = osaSeek;
		this.hasCuePoints = hasCuePoints;
		resolve();
	}

	@Override
	protected void onStart()
	{
		// The receiver is not exclusive, so xml this resolver leaves unmarked still reaches the
		// other listeners and the session.
		addRunnable(session.createReceiver(this, false));
		addRunnable(new ProcessTask(this));
		final XmlNode reqListenCmd = new XmlNode("e");
		reqListenCmd.setAttribute("cmd", "listen");

		session.sendNode(reqListenCmd);
	}

	public void accept(XmlNode e)
	{
		if (e.resolveEntityOrDefault("cmd", "").equals("listeninfo"))
		{
			// The mark makes AbstractSession.accept stop handing this node to later listeners and
			// skip its own handling.
			e.setAttribute("hasBeenHandled", "true");
			final String type = e.resolveEntityOrDefault("type", null);
			if ("live".equals(type))
			{
				live = true;
			}
			else if ("ond".equals(type))
			{
				live = false;
			}
			else
			{
				// An unknown type ends the operation with its own reason and leaves live true,
				// without parsing the remaining attributes.
				live = true;
				Log.log("Got unknown type in listeninfo: " + type, 5, logTag);
				finish(prirono.syncexec2.Reasons.reasonFor(40029));
				return;
			}

			streamConfig = e.findChild("userconfig", null);
			/* if we are a live stream, we'd like the dvr-length */
			if (live)
			{
				// A missing attribute falls back to "-1", and unparsable text also becomes -1
				// through the toLong default.
				minLatency = AttributeParser.toLong(e.resolveEntityOrDefault("minlatency", "-1"), -1);
				maxLatency = AttributeParser.toLong(e.resolveEntityOrDefault("maxlatency", "-1"), -1);
			}
			else
			// if not live, we'd like the duration:
			{
				duration = AttributeParser.toLong(e.resolveEntityOrDefault("duration", "-1"), -1);
			}
			/** check for multistream */
			final XmlNodeBase multiStreamNode = e.findChild("multistream", null);
			if (multiStreamNode != null)
			{
				this.multiStreamInfo = new MultiStreamInfoMap(0L);
				final IIterator streams = multiStreamNode.getChildrenNamed("basestream").iterator();
				while (streams.hasNext())
				{
					final XmlNodeBase st = (XmlNodeBase)streams.next();
					final String name = st.resolveEntityOrDefault("name", null);
					final int bitrate = AttributeParser.toInt(st.resolveEntityOrDefault("bitrate", "-1"), -1);
					// One bad basestream aborts both this resolver and the parent session, and any
					// entries collected so far stay in the map.
					if (name == null || bitrate == -1)
					{
						finish(prirono.syncexec2.Reasons.reasonFor(40029));
						session.fail("Basestream node of listeninfo error: " + e.toXmlString());
						return;
					}
					multiStreamInfo.put(name, bitrate);
				}
			}
			/**
			 * =========================================================
			 * that's it, now just finish.
			 */
			finish(prirono.syncexec2.Reasons.reasonFor(40001));
		}
	}

	/**
	 * Returns "no data" until hasListenInfo is true; otherwise it lists the stream type, latencies
	 * or duration, the streams and the config.
	 */
	public String toString()
	{
		if (!hasListenInfo()) return "no data";
		String res = "";
		if (live)
		{
			res += "live, minLatency: " + minLatency + ", maxLatency: " + maxLatency + ", ";
		}
		else
		{
			res += "ond, duration: " + duration + ", ";
		}
		if (multiStreamInfo == null)
		{
			res += "basestream, ";
		}
		else
		{
			res += "multistream (" + StringUtil.arrayToString(multiStreamInfo.keys()) + "), ";
		}

		if (streamConfig != null)
		{
			res += streamConfig.toXmlString() + ", ";
		}
		return res;
	}

	/**
	 * Static entry point for package code to rerun resolve, which applies the same wait checks
	 * again.
	 */
	static void resolveFor(final ListenInfoResolver resolver)
	{
		resolver.resolve();
	}

}
