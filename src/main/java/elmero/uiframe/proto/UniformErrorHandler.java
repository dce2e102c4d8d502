/*
 * Defines the single callback that deals with a uniform error, given the request URL it came from.
 */
package elmero.uiframe.proto;

/**
 * Handles the uniform errors of server responses. A handler named in the intent or the
 * application meta-data (uniform.err.handler.class) is built through a (Context) constructor by
 * {@link DefaultUniformErrorHandler}.
 */
public interface UniformErrorHandler {
	/**
	 * requrl is the URL of the request whose response held the error.
	 */
	void handle(String requrl, UniformErrorResponse error);
}
