/*
 * Runs a reliable stream over packets exchanged with a PacketListener. Incoming packets enter
 * setListener, which checks reset and acknowledgement, feeds the receive engine and then runs
 * pumpOutgoing. pumpOutgoing fills fresh packets from the send and receive engines until nothing
 * needs to go out. A packet carrying only receive-side state may be held back until timer 4 fires.
 * Timer 3 triggers retransmission. Closing goes through reset, which queues a fin and starts
 * lingering. sendState, finAcked and finSent are shared between these paths.
 */
package prirono;

import prirono.syncexec2.StreamCodes;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.Pair;

public final class TcpLikeConnection extends ConnectionBase implements Selectable, Clock {
	private DataSender sendEngine;

	private DataReceiver recvEngine;

	private SendRateControl seqNumbers;

	private ConnectionSettings params;

	private boolean finSent = false;

	private boolean finAcked = false;

	private short peerMss;

	int sendState = 0;

	private StreamHandler congestion;

	// never set here, so the send loop only ends through its returns
	private boolean closed = false;

	/**
	 * Every packet leaves through sender.packetReceived. The extra log under useFec covers only
	 * packets for which isValid holds.
	 */
	void sendPacket(Packet p) {
		if (settings.useFec) {
			if (p.isValid()) {
				Log.log(settings.name + ": Sends a SYN: " + p, 15, "rpack");
			}
		}
		if (settings.logSend) {
			Log.log("send " + settings.name + ": " + p, 15, "rpack");
		}
		sender.packetReceived(p);
	}

	/**
	 * The time of the sender the connection runs over.
	 */
	public long now() {
		return sender.now();
	}

	/**
	 * True once our fin has gone out and the fin of the peer has arrived.
	 */
	private boolean checkFinAcked() {
		return finAcked && recvEngine.isFinished();
	}

	private void sendReply(Packet p) {
		final Packet q = Packet.createReset(p);
		if (q != null) {
			sendPacket(q);
		}
	}

	/**
	 * When nothing is unacknowledged, -1 is reported as the send base.
	 */
	private void scheduleNext() {
		if (!sendEngine.hasUnacked()) {
			super.onProgress(-1L, recvEngine.getNextSeq());
		} else {
			super.onProgress(sendEngine.getSendBase(), recvEngine.getNextSeq());
		}
	}

	/**
	 * seqNumbers is created before sendEngine, and congestion before recvEngine, because each
	 * constructor takes the earlier object. A debugMask of Integer.MIN_VALUE leaves the given
	 * flags as they are.
	 */
	private TcpLikeConnection(PacketListener sender, String setting, Settings set, short side) {
		super(sender, 5, set);

		if (set.debug) {
			Log.log(set.name + ": Constructed", 15, "rpack");
		}
		final ConnectionSettings param = ConnectionSettings.parse(setting, side);
		params = param;
		if (params.dropProbability != 0) {
			Log.log(set.name + ": Drop probability is " + params.dropProbability, 15, "rpack");
		}

		if (params.debugMask != Integer.MIN_VALUE) {
			set.setFlags(params.debugMask);
		}

		seqNumbers = new SendRateControl(set, params);
		congestion = params.channelOptions.create(set, params, this);

		recvEngine = new DataReceiver(set, param, this, congestion);
		sendEngine = new DataSender(seqNumbers, set, param, this);

	}

	/**
	 * Checks run in order: rst aborts with 40024, a rejected ack sends a reset reply and aborts
	 * with 40104, and any processPacket result other than 10000 sends a reset reply and aborts
	 * with that code. Output is pumped only while the send side and the fin exchange are not both
	 * finished.
	 */
	public void setListener(BaseItem p) {
		if (settings.useFec) {
			if (p.isValid()) {
				Log.log(settings.name + ": Received a SYN: " + p, 15, "rpack");
			}
		}
		if (settings.logRecv) {
			Log.log("recv " + settings.name + ": " + p, 15, "rpack");
		}

		final Packet packet = (Packet) p;
		if (packet.syn) {
			peerMss = ((Packet) p).mtu;
		}
		if (packet.rst) {
			abort(40024);
			return;
		}
		seqNumbers.setRate(packet.rttSample);
		if (!sendEngine.onAck(packet)) {
			sendReply(packet);
			abort(40104);
			return;
		}

		final int cond = recvEngine.processPacket(packet);

		if (cond != 10000) {
			sendReply(packet);
			abort(cond);
			return;
		}

		if (sendEngine.isFinished() && checkFinAcked()) {
			return;
		}

		pumpOutgoing();
	}

	/**
	 * Each pass builds one packet. fill reports whether data went in, and fillPacket returns a
	 * state in which 0 forces sending.
	 */
	private void pumpOutgoing() {
		while (!closed) {
			final Packet p = new Packet();
			p.rttSample = seqNumbers.reportLevel();
			final boolean hasNextData = sendEngine.fill(p);
			final int processingState = recvEngine.fillPacket(p);
			// Only the first outgoing fin sets finAcked. finSent is set only if the peer's fin had
			// already been processed.
			if (p.fin && !finAcked) {
				finAcked = true;
				if (recvEngine.isFinished()) {
					if (settings.debug) {
						Log.log(settings.name
								+ ": We send first fin which also acks the remote fin (GOOD for us).", 15,
								"rpack");
					}
					finSent = true;
				} else if (settings.debug) {
					Log.log(settings.name
							+ ": We send first fin which do NOT ack a remote fin (BAD for us).", 15, "rpack");
				}
			}

			if (hasNextData && !isSendOpen()) {
				if (settings.debug) {
					Log
							.log(settings.name
									+ ": Sender wanted to send a packet but sender should not be active anymore. Shutsdown.",
									15, "rpack");
				}
				abort(40120);
				return;
			}

			// For example, with no data, processingState 1 and sendState 0, timer 4 is armed with
			// ackTimeout and sendState becomes 1. Later calls keep holding the packet without
			// re-arming until the timer sets sendState to 2 or data appears.
			if (!hasNextData && processingState != 0 && sendState != 2) {
				if (processingState == 1 && sendState == 0) {
					sendState = 1;
					sender.countsChanged(4, params.ackTimeout);
				}
				scheduleNext();
				return;
			}

			// A packet is going out now, so the armed timer 4 is set back to 0.
			if (sendState == 1) {
				sender.countsChanged(4, 0);
			}

			sendState = 0;

			// After sending, timer 3 is set from the current seqNumbers value.
			recvEngine.reset(p);
			sendPacket(p);

			sender.countsChanged(3, seqNumbers.getValue());
		}
	}

	@Override
	public void onTimer(int type) {
		// Timers are ignored once the stream state is terminal.
		if (StreamCodes.isTerminal(state)) {
			return;
		}
		switch (type) {
			// Setting sendState to 2 bypasses the hold in pumpOutgoing, so the held packet goes
			// out.
			case 4:
				sendState = 2;
				pumpOutgoing();
				return;
			// On a timeout, the bridge counter is incremented when present, rate control is reset,
			// the send side queues retransmission and the receive side handles the loss before
			// pumping again.
			case 3:
				if (settings.debug) {
					Log.log(settings.name + " got a rtt timeout", 15, "rpack");
				}
				if (settings.bridge != null) {
					settings.bridge.rttTimeouts.add(1L);
				}
				seqNumbers.reset();
				sendEngine.requestResend();
				recvEngine.handleLoss();
				pumpOutgoing();
				return;
			default:
				super.onTimer(type);
				break;
		}
	}

	public final static SocketCreator DEFAULT_FACTORY = new PacketFactoryV2();

	public final static SocketCreator ALT_FACTORY = new Packet3Factory();

	public final static SocketCreator THIRD_FACTORY = new RPacket4Protocol();

	@Override
	public boolean isOpen() {
		return recvEngine.hasData();
	}

	@Override
	public DataPacket getKey() {
		return recvEngine.getBuffer();
	}

	/**
	 * An accepted buffer is pumped out immediately. A refused one returns false with nothing sent.
	 */
	@Override
	public boolean register(DataPacket buffer) {
		if (sendEngine.offer(buffer)) {
			pumpOutgoing();
			return true;
		}
		return false;
	}

	@Override
	public boolean isConnected() {
		return sendEngine.hasSpace();
	}

	/**
	 * Before the receive side reaches end of stream this aborts with 40120. Otherwise a fin is
	 * queued and pumped if sendFin accepts it, and lingering starts.
	 */
	@Override
	public void reset() {
		if (!recvEngine.isEndOfStream()) {
			abort(40120);
		} else {
			if (sendEngine.sendFin()) {
				pumpOutgoing();
			}
			startLinger(!finSent && recvEngine.isFinished(), sendEngine.hasUnacked());
		}
	}

	/**
	 * Payload size is the smaller of the local maximum and the peer's SYN value, minus 50, with a
	 * floor of 300. For example, 1500 and 1000 give 950, and a peer value of 320 gives 270, which
	 * is raised to 300.
	 */
	@Override
	public int getInterestOps() {
		short mtu = params.maxTcpPacketSize;
		if (peerMss != 0) {
			mtu = (short) Math.min(peerMss, mtu);
		}
		mtu -= 50;
		if (mtu < 300) {
			Log.log("Maximal payload is only " + mtu + ". We take it to be " + 300, 15, "rpack");
			mtu = 300;
		}
		return mtu;
	}

	@Override
	public void setTimeout(long time) {
		sendEngine.reset(time);
	}

	@Override
	public void close2() {
		sendEngine.connect();
		pumpOutgoing();
	}

	@Override
	public boolean isBlocking() {
		return sendEngine.isStalled();
	}

	/**
	 * The bridge is shut down and the reference is dropped after the base abort, so a repeated
	 * abort skips it.
	 */
	@Override
	protected void abort(int condition) {
		super.abort(condition);
		if (settings.debug) {
			if (recvEngine != null) {
				Log.log(settings.name + ": Shutdown with reason " + StreamCodes.describe(condition)
						+ ". Receive status on shutdown: " + recvEngine.getStatus(), 15, "rpack");
			}
		}
		if (settings.bridge != null) {
			settings.bridge.shutdown();
			settings.bridge = null;
		}
	}

	/**
	 * Dispatches on p. Case 7 replaces the bridge with stats built from a Pair of component and
	 * name and returns it. Case 16 adds the available byte count into key[0]. All other cases
	 * return null.
	 */
	public Object attach(int p, Object key) {
		switch (p) {
			case 3:
				settings.setFlags(((Integer) key).intValue());
				break;
			case 9:
				if (key != null) {
					congestion.onEvents((Object[]) key);
				}
				break;
			case 7:
				if (settings.bridge != null) {
					settings.bridge.shutdown();
				}
				final Pair thej = (Pair) key;
				final SyncTSComponent env = (SyncTSComponent) thej.first;
				final CompoundName name = (CompoundName) thej.second;
				final PipeWrapper base = new PipeWrapper(name, env.getContextServiceLazy());
				settings.bridge = new ReceiverStats(env, new StatsRegistry(base));
				return settings.bridge;
			case 8:
				super.onTimer((Integer) key);
				break;
			case 16:
				((int[]) key)[0] += recvEngine.getAvailable();
				break;
		}
		return null;
	}

	public void finish() {
		if (settings.bridge != null) {
			settings.bridge.abort();
			settings.bridge = null;
		}
	}

	/**
	 * o2 is ignored; this delegates to the four-argument constructor.
	 */
	TcpLikeConnection(PacketListener l2, String setting1, Settings s1, short side2, TcpLikeConnection o2) {
		this(l2, setting1, s1, side2);
	}

}
