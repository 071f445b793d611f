/*
 * Holds log-output settings in which each field may be null, meaning "not specified".
 * createDefault fills every field. parse builds explicit values from a comma-separated attribute
 * string. merge overlays only the non-null fields of another handler. toXml renders the result as
 * a "log" element with server, console and file children.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlWritable;

public final class LogHandler implements XmlWritable {
	public Boolean console;

	public Boolean noStdout;

	public Boolean file;

	public String logPath;

	public Boolean server;

	public Integer rateLimit;

	public Long mask;

	public LogHandler setConsole(boolean x) {
		console = boxBoolean(x);
		return this;
	}

	public LogHandler setNoStdout(boolean x) {
		noStdout = boxBoolean(x);
		return this;
	}

	public LogHandler setFile(boolean x) {
		file = boxBoolean(x);
		return this;
	}

	public LogHandler setServer(boolean x) {
		server = boxBoolean(x);
		return this;
	}

	public LogHandler setRateLimit(int x) {
		rateLimit = x;
		return this;
	}

	public LogHandler setMask(long x) {
		mask = x;
		return this;
	}

	/**
	 * A null path also switches file output off. A non-null path switches it on.
	 */
	public LogHandler setLogPath(String path) {
		if (path == null) {
			file = Boolean.FALSE;
			logPath = null;
		} else {
			file = Boolean.TRUE;
			logPath = path;
		}
		return this;
	}

	private static Boolean boxBoolean(boolean x) {
		return x;
	}

	public static LogHandler createDefault() {
		LogHandler sh = new LogHandler();
		sh.console = Boolean.TRUE;
		sh.noStdout = Boolean.FALSE;
		sh.file = Boolean.TRUE;
		sh.logPath = ".";
		sh.server = Boolean.FALSE;
		sh.rateLimit = 2000;
		sh.mask = 0L;
		return sh;
	}

	/**
	 * Keys absent from arg become explicit false, 2000 or 0, not null, so merging a parsed handler
	 * overrides every field except possibly logPath. logpath is read only when file ends up true.
	 * Otherwise logPath keeps its previous value.
	 */
	public LogHandler parse(String arg) {
		final HashMap map = prirono.util.AttributeParser.splitTrimmedPairs(arg, ',');
		setConsole(prirono.util.AttributeParser.getBoolean(map, "console", false));
		setNoStdout(prirono.util.AttributeParser.getBoolean(map, "nostdout", false));
		setFile(prirono.util.AttributeParser.getBoolean(map, "file", false));
		if (file) {
			logPath = prirono.util.AttributeParser.getString(map, "logpath", null);
		}
		setServer(prirono.util.AttributeParser.getBoolean(map, "server", false));
		setRateLimit(prirono.util.AttributeParser.getInt(map, "ratelimit", 2000));
		setMask(prirono.util.AttributeParser.getLong(map, "mask", 0L));
		return this;
	}

	/**
	 * Null fields in handler leave this handler's value unchanged. For example, merging a handler
	 * that only had setMask(4) changes mask alone.
	 */
	public void merge(LogHandler handler) {
		if (handler.console != null) {
			console = handler.console;
		}
		if (handler.noStdout != null) {
			noStdout = handler.noStdout;
		}
		if (handler.file != null) {
			file = handler.file;
		}
		if (handler.logPath != null) {
			logPath = handler.logPath;
		}
		if (handler.server != null) {
			server = handler.server;
		}

		if (handler.rateLimit != null) {
			rateLimit = handler.rateLimit;
		}
		if (handler.mask != null) {
			mask = handler.mask;
		}
	}

	/**
	 * Returns false only when console and file are both explicitly false and server is null or
	 * false. For example, console=false, file=false, server=null gives false, while console=null
	 * always gives true.
	 */
	public boolean isEnabled() {
		if (console != null && !console) {
			if (file != null && !file) {
				if (server != null && server) {
					return true;
				}
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * ratelimit and mask are written even for a disabled handler, but a disabled handler gets no
	 * child elements.
	 */
	@Override
	public XmlNode toXml() {
		XmlNode logHandler = new XmlNode("log");
		logHandler.setAttribute("type", "NORMAL");
		if (rateLimit != null) {
			logHandler.setAttribute("ratelimit", rateLimit + "");
		}
		if (mask != null) {
			logHandler.setAttribute("mask", mask + "");
		}

		if (!isEnabled()) {
			return logHandler;
		}

		if (server != null) {
			XmlNode serverNode = new XmlNode("server");
			serverNode.setAttribute("useold", "true");
			serverNode.setAttribute("enabled", server + "");
			logHandler.addChild(serverNode);
		}

		if (console != null) {
			XmlNode consoleNode = new XmlNode("console");
			consoleNode.setAttribute("enabled", console + "");
			if (noStdout != null) {
				consoleNode.setAttribute("nostdout", noStdout + "");
			}
			logHandler.addChild(consoleNode);
		}

		// A file child is emitted when either the flag or the path is set.
		if (file != null || logPath != null) {
			XmlNode fileNode = new XmlNode("file");
			fileNode.setAttribute("enabled", file + "");
			if (logPath != null) {
				fileNode.setAttribute("logpath", logPath);
			}
			logHandler.addChild(fileNode);
		}
		return logHandler;
	}
}
