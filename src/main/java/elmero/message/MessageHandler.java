/*
 * Connects a thread's MessageLooper to the code that posts and processes messages. The looper is
 * captured once, at construction, so all sends, queries and removals go to that looper even if the
 * thread later prepares another one.
 */
package elmero.message;

/**
 * Handles LocalMessages on the thread of the MessageLooper it was created on, like
 * android.os.Handler. Subclasses override handleMessage.
 */
public class MessageHandler {
	private final MessageLooper mLooper;

	/** Binds the handler to the calling thread's looper; MessageLooper.prepare() must have run. */
	public MessageHandler() {
		mLooper = MessageLooper.myLooper();
		if (mLooper == null)
			throw new RuntimeException("Can't create handler inside thread that has not called MessageLooper.prepare()");
	}

	/** Called on the looper's thread for each message; does nothing by default. */
	public void handleMessage(LocalMessage msg) {
	}

	/** A new message with this handler as target. */
	public LocalMessage obtainMessage(int what) {
		LocalMessage msg = new LocalMessage();
		msg.what = what;
		msg.target = this;
		return msg;
	}

	/** Whether a message with this what is waiting for this handler. */
	public boolean hasMessages(int what) {
		// Messages are matched by handler identity, so another handler's messages with the same
		// what are not counted.
		return mLooper.hasMessages(this, what);
	}

	/** Drops the waiting messages with this what for this handler. */
	public void removeMessages(int what) {
		mLooper.removeMessages(this, what);
	}

	/** Queues msg behind the waiting ones; false when the looper has quit. */
	boolean sendMessage(LocalMessage msg) {
		// Setting target here makes the looper call this handler, whatever target the message
		// carried before.
		msg.target = this;
		return mLooper.enqueue(msg);
	}
}
