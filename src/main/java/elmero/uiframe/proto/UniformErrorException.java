/*
 * Carries a server's uniform error as a checked exception, so the code reading a response can stop
 * and pass the code and message on in a UniformErrorResponse.
 */
package elmero.uiframe.proto;

/**
 * Thrown while a response is read when the server answered with a uniform error; the parser hands
 * the error to the {@link UniformErrorHandler}.
 */
public class UniformErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Built once in the constructor and returned as is by getError.
	 */
	private final UniformErrorResponse mError;

	/**
	 * The same message is the exception message and the response's errorMessage.
	 */
	public UniformErrorException(int errorCode, String errorMessage) {
		super(errorMessage);
		mError = new UniformErrorResponse();
		mError.errorCode = errorCode;
		mError.errorMessage = errorMessage;
	}

	public UniformErrorResponse getError() {
		return mError;
	}
}
