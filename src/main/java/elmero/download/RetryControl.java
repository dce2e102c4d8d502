/*
 * A ConditionVariable plus a public retry counter, shared as one object by the parsers of a
 * download chain.
 */
package elmero.download;

import android.os.ConditionVariable;

/**
 * Shared by a root download parser and the child parsers it starts. The root blocks until a child
 * (or a cancel) opens it; once opened it stays open. mRetryCount counts the fragment retries of
 * the whole chain.
 */
public class RetryControl extends ConditionVariable {
	public int mRetryCount;
}
