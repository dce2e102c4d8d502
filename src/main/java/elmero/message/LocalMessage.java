/*
 * A plain data holder passed from MessageHandler to MessageLooper. Its target is set by
 * obtainMessage or setTarget and must be non-null before sendToTarget is called.
 */
package elmero.message;

/**
 * A message for a MessageHandler, like android.os.Message: what tells the kind, obj carries the
 * data.
 */
public class LocalMessage {
	public int what;
	public Object obj;

	MessageHandler target;

	public LocalMessage() {
	}

	public void setTarget(MessageHandler target) {
		this.target = target;
	}

	/** Queues this message on its target's looper. */
	public void sendToTarget() {
		target.sendMessage(this);
	}
}
