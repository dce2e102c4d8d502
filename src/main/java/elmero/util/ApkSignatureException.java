/*
 * Checked exception that carries a numeric error code and an error string in public fields.
 */
package elmero.util;

public class ApkSignatureException extends Exception {
	public int m_errorCode;
	public String m_errorString;
	
	public ApkSignatureException(int errorCode, String errorString)
	{
		m_errorCode = errorCode;
		m_errorString = errorString;
	}
}
