/*
 * Queues metrics packets for log servers and builds the HTTP requests that carry them; subclasses
 * supply flushPending and getSessionTag. submit compares each packet's type with the level in
 * state2.sendQueue and holds less important packets in deferredQueue. addToQueue puts the rest
 * into pendingQueue, and fillPayload later drains it into a body sent with the headers from
 * buildRequest. handleResponse can change the level and resubmit everything queued. pendingQueue
 * and deferredQueue are only read or changed while holding the lock monitor.
 */
package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.collections.util.CircularList;
import prirono.platform2.Platform;
import prirono.platform2.PlatformWriter;
import prirono.util.AttributeParser;
import prirono.util.BaseCodec;
import prirono.util.ByteArray;
import prirono.util.LongCounter;
import prirono.util.OctoBuffer;
import prirono.util.OffsetDateTime;
import prirono.util.StringUtil;
import prirono.util.SyncBoolean;
import prirono.util.SyncCounter;
import prirono.util.xml.XmlNodeBase;

public abstract class HttpSender extends LogBase implements LogHandler2 {
	public HttpSender(String name, TimeSource clock) {
		super(name);
		this.clock = clock;
	}
	/**
	 * state2.bytesSent is used as a time offset: adjustClockOffset sets it and every header and
	 * packet write receives it.
	 */
	protected PeerState state2;
	protected abstract void flushPending();
	protected abstract String getSessionTag();
	protected ClientInfo logHeader;
	/**
	 * Must run before buildPayload, buildRequest or fillPayload, since each of them dereferences
	 * logHeader.
	 */
	protected final void setHeader(long number, String type, String version, String clientID) {
		logHeader = new ClientInfo(number, type, version, clientID);
	}
	/**
	 * Builds a body with no queued packets: the header with number 0, a closing status entry when
	 * applicable, packed with tag 1.
	 */
	protected final ByteArray buildPayload() {
		ByteArray payload = new ByteArray(1024);
		logHeader.setNumber(0);
		logHeader.write(payload, state2.bytesSent);
		if (state2.currentBlock != null && state2.closing) {
			new StatusCode(clock, 3).write(payload, state2.bytesSent); // The log is closing - add an entry saying so
		} 
		ByteArray send = new ByteArray(payload.size3());
		PackingUtils.pack(send, payload, (byte)1);
		return send;
	}
	protected final void loadServers(XmlNodeBase node, AbstractSettings settings) {
		state2.queueCount = AttributeParser.getNumber(node, "delayfirstlog", state2.queueCount);
		OctoURL[] addresses = null;
		String servers = AttributeParser.getString(node, "servers", null);
		if (servers != null) {
			CircularArrayList addrs = new CircularArrayList();
			String[] bases = StringUtil.split(servers, ',', false);
			for (int i=0 ; i<bases.length ; i++) {
				OctoURL addr = AttributeParser.parseUrl(bases[i], null);
				if (addr != null)
					addrs.add(addr);
				else
					Log.log("Parse error on url "+bases[i], 138, "HttpSnd2Bs");
			} 
			// Servers that fail to parse are skipped; if none parse, or the attribute is missing,
			// the defaults from settings are used.
			if (addrs.size() != 0) {
				addresses = new OctoURL[addrs.size()];
				addrs.keys(addresses);
			} else
				Log.log("Did not find any parseable servers, using defaults", 5, "HttpSnd2Bs");
		} 
		if (addresses == null)
			addresses = LogUtil.buildLogServers(settings);
		state2.pendingBlocks = addresses;
	}
	/**
	 * Returns activeBlocks in reverse order. When closing, the current server is swapped to the
	 * front; at index 0 no swap is needed, and -1 (not found) skips it.
	 */
	protected final CircularArrayList orderedServers() {
		CircularArrayList tested = new CircularArrayList(state2.activeBlocks, true);
		tested.reverse();
		int thisIndex = tested.indexOf(state2.currentBlock);
		if (thisIndex>0 && state2.closing) {
			// We are closing - ensure that this server is the first to be tested
			tested.set(thisIndex, tested.get(0));
			tested.set(0, state2.currentBlock);
		} 
		return tested;
	}
	protected final HttpRequestHeader buildRequest(ByteArray payload) {
		HttpRequestHeader request = new HttpRequestHeader();
		request.setMethod("POST");
		request.setContentType("application/x-octolog");
		request.setHeader(PrironoHeaders.programTypeHeader, logHeader.type);
		request.setHeader(PrironoHeaders.versionHeader, logHeader.version);
		request.setHeader(PrironoHeaders.senderHeader, "Prirono/4.0");
		request.setHeader(PrironoHeaders.platformHeader, Platform.getPlatformName()+"/"+Platform.getOperatingSystem().getName());
		String variant = state2.peer.getVariant();
		if (variant != null && variant.length() != 0)
			request.setHeader(PrironoHeaders.variantHeader, variant);
		request.setHeader(PrironoHeaders.typeHeader, "1");
		request.setHeader(PrironoHeaders.clientHeader, logHeader.clientID);
		// Mask headers are added only when Log reports a non-zero value, keyed by the hash of the
		// client id.
		long masks = Log.getTimestamp();
		if (masks != 0) {
			request.setLongHeader(PrironoHeaders.lMaskVersionHeader, 1);
			request.setLongHeader(PrironoHeaders.lMaskHeader, masks);
			request.setLongHeader(PrironoHeaders.lMaskKeyHeader, logHeader.clientID.hashCode());
		} 
		String log = Log.getLog();
		if (log != null)
			request.setHeader(PrironoHeaders.trackerHeader, log);
		String sua = getSessionTag();
		if (sua != null)
			request.setHeader(PrironoHeaders.suaVersionHeader, sua);
		// A null payload gives a request with no body and no hash header.
		if (payload != null) {
			request.setBodyStream(payload.view());
			request.setLongHeader(PrironoHeaders.hashHeader, payload.hashCode());
		} 
		request.setHeader(PrironoHeaders.sequenceHeader, String.valueOf(sequenceCounter.getValue()));
		request.setHeader(PrironoHeaders.serverNumberHeader, String.valueOf(eventCounter.getValue()));
		request.setDate(SystemClock3.wallClockMillis());
		OctoBuffer anotherOne = new OctoBuffer(200);
		PlatformWriter.writePlatform(anotherOne);
		request.setHeader(PrironoHeaders.platformDataHeader, BaseCodec.bufferToString(anotherOne));
		String update = state2.peer.getSetting("update2");
		if (update != null)
			request.setHeader(PrironoHeaders.update2Header, BaseCodec.encodeUtf8Base64(update));
		return request;
	}
	/**
	 * If the level header differs from the stored level, both queues are emptied and every packet
	 * is resubmitted, after a status 8 entry, deferred ones first. Each is then filtered against
	 * the new level; submit re-enters the same monitor, which Java allows.
	 */
	protected final void handleResponse(HttpHeader response) {
		String masks = response.getHeader(PrironoHeaders.lLevelHeader);
		if (masks != null) {
			int level = AttributeParser.parseInt(masks, 100);
			synchronized (lock) {
				if (state2.sendQueue.getAndSet(level) != level) { 
					// The log level changed - resubmit all queued packets under the new level
					Object[] pending = pendingQueue.keys();
					pendingQueue.clear();
					Object[] deferred = deferredQueue.keys();
					deferredQueue.clear();
					submit(new StatusCode(clock, 8, masks));
					for (int i=0 ; i<deferred.length ; i++)
						submit((Metrics)deferred[i]);
					for (int i=0 ; i<pending.length ; i++)
						submit((Metrics)pending[i]);
				} 
			} 
			if (level == 0)
				state2.blocked = false;
		} 
	}
	/**
	 * Sets the offset from the clock at most once, except when there is no estimate yet and
	 * doAdjust is false: then a server date is adopted directly, and timeAdjusted stays false.
	 */
	protected final void adjustClockOffset(OctoURL base, OffsetDateTime date, long currentOffset, boolean doAdjust) {
		if (date == null) { 
			Log.log("No date in response from "+base, 10, "HttpSnd2Bs");
			if (!timeAdjusted && !doAdjust) {
				Log.log("We have no estimate for OctoTime, so assume current offset is ok: "+state2.bytesSent, 10, "HttpSnd2Bs");
			} else {
				if (!timeAdjusted) {
					timeAdjusted = true;
					state2.bytesSent = clock.getTimestamp() - TimeSource.EMPTY.getTimestamp();
				}
			} 
		} else {
			// Example: a server date of 10,000 ms with currentOffset 9,500 gives a targetOffset of
			// 500.
			long targetOffset = date.instantMillis-currentOffset;
			if (!timeAdjusted && !doAdjust) {
				Log.log("Server "+base+"'s date is "+date+".\nWe do not have OctoTime but local time is "+ValueFormatter.format(targetOffset, 32)+" behind server; using server's time as OctoTime", 20, "HttpSnd2Bs");
				state2.bytesSent = targetOffset;
			} else {
				Log.log("Server "+base+"'s date is "+date+".\nOur OctoTime is "+ValueFormatter.format(targetOffset, 32)+" behind server.", 20, "HttpSnd2Bs");
				if (!timeAdjusted) {
					timeAdjusted = true;
					state2.bytesSent = clock.getTimestamp() - TimeSource.EMPTY.getTimestamp();
				} 
			} 
		} 
	}
	/**
	 * Once set, adjustClockOffset never changes the offset again.
	 */
	private boolean timeAdjusted = false;
	protected final SyncCounter eventCounter = new SyncCounter();
	protected final Waitable lock = Waitable.create(this, "entries");
	protected final CircularList pendingQueue = new CircularList();
	/**
	 * Holds packets filtered out by level, capped at 400 by dropping the oldest.
	 */
	protected final CircularArrayList deferredQueue = new CircularArrayList(400);
	/**
	 * Set to 50 by an urgent packet; while it is above zero, submit defers nothing.
	 */
	protected int skipCount = 0;
	protected final SyncCounter sequenceCounter = new SyncCounter();
	/**
	 * Raised when a packet of type 5 or lower is queued; it lifts shouldSend's delayfirstlog hold
	 * and changes how overflow is handled.
	 */
	protected final SyncBoolean pendingFlag = new SyncBoolean(false);
	/**
	 * Counts consecutive overflow calls; each normal add or removal resets it to 0, so 1 marks the
	 * first overflow.
	 */
	private final LongCounter idleCounter = new LongCounter(0);
	protected final TimeSource clock;
	/**
	 * Called under lock when pendingQueue holds over 5000 packets. While pendingFlag is clear, an
	 * urgent packet is added with a status 2 entry and raises the flag, and any other packet
	 * replaces the oldest, with a status 1 warning on the first overflow. While the flag is set,
	 * the packet is not queued.
	 */
	private void addWithOverflow(Metrics packet) {
		long currentIdle = idleCounter.addAndGet(1);
		// On the first overflow with the flag already set, a status 2 entry is added and pending
		// data is flushed at once.
		if (currentIdle == 1 && pendingFlag.getValue()) {
			StatusCode idle = new StatusCode(clock, 2);
			pendingQueue.add(idle);
			flushPending();
		} 
		if (!pendingFlag.getValue() && ((packet.getFlags()&0x7F) <= 5)) {
			// We have overflown the queue and this packet is important; add it to the queue
			pendingQueue.add(packet);
			StatusCode issue = new StatusCode(clock, 2);
			pendingQueue.add(issue);
			pendingFlag.getAndSetValue(true);
			skipCount = 50;
		} else {
			if (!pendingFlag.getValue()) {
				// Drop the oldest packet to make room
				pendingQueue.removeFirst();
				pendingQueue.add(packet);
				if (currentIdle == 1) {
					StatusCode warning = new StatusCode(clock, 1);
					pendingQueue.add(warning);
				} 
			} 
		} 
	}
	protected final CircularList secondaryQueue = new CircularList();
	protected final void addToQueue(Metrics packet) {
		// The low 7 bits give the type; types 5 and below are treated as urgent.
		int type = packet.getFlags()&0x7f;
                int size;
		synchronized (lock) {
			if (pendingQueue.size() > 5000) { // The queue is full
				addWithOverflow(packet);
				return;
			}
			if (type <= 5) { // Important packet - try to hurry it
				pendingFlag.getAndSetValue(true);
				skipCount = 50;
			}
			pendingQueue.add(packet);
			size = pendingQueue.size();
			idleCounter.getAndSet(0);
			// windowSize keeps the smallest type queued; shouldSend checks whether it is below 20.
			state2.windowSize = Math.min(state2.windowSize, type);
		}
		// Flushing happens outside the lock, when the queue exceeds the ackQueue threshold or the
		// packet is urgent.
		if (size > state2.ackQueue.get()) 
			flush();
		if (type <= 5) 
			flush();
	}
	/**
	 * Example with level 10 and skipCount 0: a type 12 packet without the 0x2000 instant bit is
	 * deferred. A later type 3 packet first moves every deferred packet, oldest first, into the
	 * queue and then adds itself.
	 */
	public final void submit(Metrics packet) {
		int type = packet.getFlags()&0x7f;
		boolean instant = (packet.getFlags()&0x2000) == 0x2000;
		// Decremented outside the lock, on every submit call.
		if (skipCount>0)
			skipCount--;
		synchronized (lock) {
			if (skipCount == 0 && (type > state2.sendQueue.get() && !instant)) {
				if (deferredQueue.size() >= 400)
					deferredQueue.removeFirst();
				deferredQueue.addLast(packet);
				return;
			} else if (type <= 5 || instant) {
				for (int i=0 ; i<deferredQueue.size() ; i++)
					addToQueue((Metrics)deferredQueue.get(i));
				deferredQueue.clear();
			} 
		}
		addToQueue(packet);
	}
	/**
	 * Writes the header tagged with serverIndex, a one-off protocol message if the peer was
	 * paused, then up to count queued packets, and returns how many it wrote. Packets are removed
	 * under the lock but written after the lock is released.
	 */
	protected final int fillPayload(int count, ByteArray payload, int serverIndex) {
		logHeader.setNumber(serverIndex);
		logHeader.write(payload, state2.bytesSent);
		if (state2.paused) {
			state2.paused = false;
			new ProtocolMessage(state2.peer).write(payload, 0);
		} 
		int items = 0;
		for (; items<count; ) {
			if (items == 0 || payload.size3() <= 128*1024) { // Always add at least one packet; further ones only while the payload is at most 128 KiB
				Metrics nextPacket;
				synchronized (lock) {
					if (pendingQueue.isEmpty())
						break;
					nextPacket = ((Metrics)pendingQueue.removeFirst());
					idleCounter.getAndSet(0);
				} 
				nextPacket.write(payload, state2.bytesSent);
			} else
				break;
			items++;
		} 
		return items;
	}
	protected final boolean shouldSend(int count) {
		long currentTimestamp = clock.getTimestamp();
		// idle is the time since state2.timer and actualInterval the time since state2.interval;
		// abs keeps both non-negative.
		long idle = Math.abs(currentTimestamp-state2.timer.get());
		long actualInterval = Math.abs(currentTimestamp-state2.interval);
		// The first time actualInterval passes 30 s, the thresholds switch to 750 packets and
		// 60000 ms; rateCounter makes the switch happen once. The send decision itself starts
		// fresh on the next line.
		boolean send = actualInterval > 30000 && !state2.rateCounter.getAndSet(true);
		if (send){
			Log.logDetail("Log changing to longer send interval", null, 20, "HttpSnd2Bs");
			state2.ackQueue.getAndSet(750);
			state2.recvQueue.getAndSet(60000);
		} 
		send = count>=state2.ackQueue.get();
		// With packets queued, an important one present (windowSize below 20) and idle time past
		// recvQueue, send anyway.
		if (count != 0 && state2.windowSize < 20 && idle>state2.recvQueue.get())
			send = true;
		if (idle>3600000L){ // We have been silent for a while. Send a keep-alive packet.
			if (count == 0) {
				StatusCode status = new StatusCode(clock, 0, "");
				if (state2.sendQueue.get() >= status.getFlags() || Log.getTimestamp() != 0)
					submit(status);
			} 
			send = true;
		} 
		// A blocked or finished state forces a send, and blocked is cleared when it does.
		if (state2.blocked || state2.finished) {
			state2.blocked = false;
			send = true;
		} 
		// The delayfirstlog period read in loadServers overrides every earlier decision unless
		// pendingFlag is set.
		if (actualInterval < state2.queueCount && !pendingFlag.getValue())
			send = false;
		return send;
	}
}
