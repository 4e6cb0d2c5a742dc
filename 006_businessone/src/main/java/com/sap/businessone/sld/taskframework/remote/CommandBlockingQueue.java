/*
 * Unbounded FIFO hand-off of commands: put ignores null, and poll waits up to a timeout in
 * milliseconds, returning null on timeout or for a dequeued command whose text is null.
 */
package com.sap.businessone.sld.taskframework.remote;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandBlockingQueue {

	private static final Logger logger = LoggerFactory.getLogger(CommandBlockingQueue.class);

	private final BlockingQueue<Command> commands = new LinkedBlockingQueue<>();

	public void put(Command cmd) {
		if (cmd == null) {
			return;
		}

		try {
			logger.debug("Adding command command: id-" + cmd.getId() + " token-" + cmd.getToken());
			commands.put(cmd);
		} catch (InterruptedException ie) {
			logger.error("putting command failed, command Id: " + cmd.getId() + "::", ie);
		}
	}

	public Command poll(long timeout) throws InterruptedException {
		Command cmd = commands.poll(timeout, TimeUnit.MILLISECONDS);
		if (cmd != null && cmd.getCommand() != null) {// a command without text is a fake one and is dropped
			logger.debug("Pulling command : " + cmd);
			return cmd;
		}
		return null;
	}

}
