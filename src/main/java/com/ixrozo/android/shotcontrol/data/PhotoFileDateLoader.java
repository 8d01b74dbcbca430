/*
 * Runs one low-priority background thread that drains a stack of PhotoFiles, calling
 * lastModifiedExif on each so their EXIF dates reach the cache. loadExifDate pushes a file unless
 * an equal one is already queued, starts the thread on first use and wakes it. When the stack
 * empties the thread waits on its own monitor until the next notify. freeze makes the worker spin
 * on yield before its next file until thaw.
 */
package com.ixrozo.android.shotcontrol.data;

import android.content.Context;

import com.ixrozo.android.shotcontrol.ManualCameraActivity;

import java.util.Stack;

public class PhotoFileDateLoader extends Thread implements Runnable {

	/**
	 * Stack pops the last file pushed, so the most recently requested photos are read first.
	 */
	Stack<PhotoFile> queue = new Stack<PhotoFile>();

	boolean isRunning = false;
	boolean isFrozen = false;
	Context context = null;

	public void loadExifDate(PhotoFile file) {

		if (!queue.contains(file)) {
			queue.add(file);
		}

		if (!isRunning)
			startRunning();
		
		synchronized (this) {
			this.notify();
		}
	}

	public void setContext(Context context) {
		if (context != null)
			this.context = context;
	}

	public synchronized void startRunning() {
		setPriority(Thread.MIN_PRIORITY);
		setDaemon(false);
		// The isRunning guard keeps start() from being called twice on this thread.
		if (!isRunning) {
			isRunning = true;
			this.start();
		}
	}

	public synchronized void stopRunning() {
		isRunning = false;
	}

	public void freeze() {
		isFrozen = true;
	}

	public void thaw() {
		isFrozen = false;
	}

	public void run() {
		PhotoFile file;
		int loop = 0;

		while (isRunning) {
			while (!queue.isEmpty()) {
				file = queue.pop();

				// Spins with yield rather than waiting, so a frozen loader still uses CPU while a
				// file is held.
				while (isFrozen) {
					yield();
				}

				ManualCameraActivity.log("--( " + queue.size() + " )-- exif Loader: " + file.getName());
				file.lastModifiedExif(context);

				if (loop % 50 == 0) {
				}
				loop++;
			}
			try {
				// The queue is checked again under the monitor, so a notify sent since the loop
				// above found it empty is not lost.
				synchronized (PhotoFileDateLoader.this) {
					if (queue.isEmpty())
						PhotoFileDateLoader.this.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
