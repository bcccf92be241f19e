/*
 * Any thread may enqueue; run waits on the queue's monitor, which also guards the running flag,
 * takes the oldest task and runs it outside the lock so more can be queued meanwhile. A task's
 * runtime exception is printed and the loop goes on; an interrupt while waiting, or running found
 * false on waking, ends the thread and leaves queued tasks unrun.
 */
package edu.fenrarex.serl.bcc.util;

import java.util.LinkedList;

/**
 * Runs the queued Runnables one at a time, in the order given, until setRunning(false).
 */
public class MyUtilityThread extends Thread {

	private final LinkedList<Runnable> queue = new LinkedList<Runnable>();

	private boolean running = true;

	public void enqueueRunnable(Runnable runnable) {
		synchronized (queue) {
			queue.add(runnable);
			queue.notifyAll();
		}
	}

	public void setRunning(boolean running) {
		synchronized (queue) {
			this.running = running;
			queue.notifyAll();
		}
	}

	public void run() {
		while (true) {
			Runnable next;
			synchronized (queue) {
				while (running && queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (!running)
					return;
				next = queue.removeFirst();
			}
			try {
				next.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
