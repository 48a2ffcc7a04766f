/*
 * Carries the status code and error body of a non-200 HTTP response.
 */
package com.pelvetor.recorder.transcribe;

public class HTTPException extends Exception
{
	public final int status;
	public final String description;

	public HTTPException(int res, String error_body)
	{
		status = res;
		description = error_body;
	}
}
