package common;

/**
 * What a GET brought back: status, the body (also of an error page), the content type without its
 * parameters and the charset it named.
 */
public class HttpResponse {
	public int requestId;
	public int statusCode;
	public String statusMessage;
	/**
	 * Null when the connection gave no stream to read.
	 */
	public StringBuilder body;
	public String contentType;
	public String encoding;
}
