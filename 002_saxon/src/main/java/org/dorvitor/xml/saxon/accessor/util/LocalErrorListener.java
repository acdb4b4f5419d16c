/*
 * Acts as a JAXP ErrorListener that keeps the message and location of the latest error or fatal
 * error and rethrows it, so the transform stops. Warnings are printed and then consumed.
 * getErrorMessage returns null until an error has been reported.
 */
package org.dorvitor.xml.saxon.accessor.util;

import java.util.ArrayList;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

public class LocalErrorListener implements ErrorListener
{
	private String mError;

	private ArrayList mWarnings = new ArrayList();

	public LocalErrorListener()
	{
	}

	public void error(TransformerException exception) throws TransformerException
	{
		// Unlike fatalError, this method also prints the message to standard error before
		// rethrowing.
		mError = exception.getMessageAndLocation();
		System.err.println(exception.getMessageAndLocation());
		throw exception;
	}

	public void fatalError(TransformerException exception) throws TransformerException
	{
		mError = exception.getMessageAndLocation();
		throw exception;
	}

	public void warning(TransformerException exception) throws TransformerException
	{
		System.err.println(exception.getMessageAndLocation());
		//report and consume the warning
	}

	public String getErrorMessage()
	{
		return mError;
	}
}
