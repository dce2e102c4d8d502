/*
 * Holds the errorCode and errorMessage of a server response, and reports whether a nonzero code
 * marks it as an error.
 */
package elmero.uiframe.proto;

/**
 * The uniform error part of a server response. JSON keys of the same names fill the fields; a
 * response class that extends this one is checked by {@link JsonUniformErrorObjectReader} after
 * it was read, and an error makes the reader throw {@link UniformErrorException}.
 */
public class UniformErrorResponse {
	/** 0 when the response carries no error. */
	public int errorCode;
	public String errorMessage;

	/**
	 * Any nonzero code counts as an error, negative codes included.
	 */
	public boolean hasError() {
		return errorCode != 0;
	}
}
