/*
 * Validates an operand document against a Schema sourced from the operator argument and answers
 * with the verdict. The operand stream is parsed by a SAX reader whose content and DTD events feed
 * a Jing Validator. A single LocalErrorHandler receives both parser and validator errors, records
 * each one in a tree and flags failure. Without xmlmode the response is a Boolean, and on failure
 * the error tree is either sunk to the errorsink URI or logged. With xmlmode the response is a DOM
 * holding the verdict plus the error tree.
 */
package org.dorvitor.xml.jing.endpoint;

import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.Validator;
import com.thaiopensource.xml.sax.Sax2XMLReaderCreator;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.xml.util.NKFEntityResolver;
import org.w3c.dom.Document;
import org.xml.sax.DTDHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class ValidatorAccessor extends StandardAccessorImpl
	{
	/**
	 * Supplies the new XMLReader that each request parses with.
	 */
	private Sax2XMLReaderCreator mReaderCreator;

	public ValidatorAccessor()
		{
		declareThreadSafe();
		mReaderCreator = new Sax2XMLReaderCreator();
		}

	public void onSource(INKFRequestContext context) throws Exception
		{
		IReadableBinaryStreamRepresentation opd = (IReadableBinaryStreamRepresentation) context.source("arg:operand", IReadableBinaryStreamRepresentation.class);
		InputSource in = new InputSource(opd.getInputStream());
		// The operand argument value is the system ID, which is also the value the warning log
		// names.
		in.setSystemId(context.getThisRequest().getArgumentValue("operand"));
		in.setEncoding(opd.getEncoding());

		Object result = null;
		boolean valid = false;

		Schema schema = (Schema) context.source("arg:operator", Schema.class);
		LocalErrorHandler eh = new LocalErrorHandler();
		PropertyMapBuilder builder = new PropertyMapBuilder();
		builder.put(ValidateProperty.XML_READER_CREATOR,new Sax2XMLReaderCreator());
		builder.put(ValidateProperty.ERROR_HANDLER, eh);
		Validator validator = schema.createValidator(builder.toPropertyMap());

		XMLReader xr = mReaderCreator.createXMLReader();

		// Using the validator's handler as the content handler makes validation happen during the
		// single parse pass.
		xr.setContentHandler(validator.getContentHandler());
		xr.setEntityResolver(new NKFEntityResolver(context));
		xr.setErrorHandler(eh);
		DTDHandler dh = validator.getDTDHandler();
		if (dh != null)
			{
			xr.setDTDHandler(dh);
			}
		try
			{
			xr.parse(in);
			}
		catch (SAXParseException e)
			{
			// The parser stops on a document that is not well formed after reporting it to
			// fatalError, which has already recorded it and marked the document invalid.
			}
		// Warnings and messages starting with "report" are recorded but leave the document valid.
		valid = !eh.getHadErrorOrFatalError();

		if (context.getThisRequest().argumentExists("xmlmode"))
			{
			HDSBuilder b = new HDSBuilder();
			// In xmlmode the root holds a b node with "true" or "false", followed by the imported
			// errors subtree, even when that subtree has no entries.
			b.pushNode("b", valid ? "true" : "false");
			b.importNode(eh.getErrors().getFirstNode("/errors"));
			result = HDSFactory.toDOM(b.getRoot());
			}
		else
			{
			result = valid;
			if (!valid)
				{
				if (context.getThisRequest().argumentExists("errorsink"))
					{
					Document errs = HDSFactory.toDOM(eh.getErrors());
					context.sink(context.getThisRequest().getArgumentValue("errorsink"), errs);
					}
				else
					{
					// Without an errorsink the errors are only logged at level 3, and the response
					// is still just false.
					context.logFormatted(3, "WARN_VALIDATE_ERRORS", new Object[] { context.getThisRequest().getArgumentValue("operand"), eh.getErrors().toString() });
					}
				}
			}
		context.createResponseFrom(result);
		}

	private class LocalErrorHandler implements ErrorHandler
		{
		private HDSBuilder builder;
		private boolean mFailed = false;

		public LocalErrorHandler()
			{
			builder = new HDSBuilder();
			builder.pushNode("errors");
			}

		public void error(SAXParseException e) throws SAXException
			{
			if (e.getMessage().startsWith("report"))
				{
				handleError("report", e);
				}
			else
				{
				handleError("error", e);
				mFailed = true;
				}
			}

		public void fatalError(SAXParseException e) throws SAXException
			{
			handleError("fatalError", e);
			mFailed = true;
			}

		public void warning(SAXParseException e) throws SAXException
			{
			handleError("warning", e);
			}

		public IHDSNode getErrors()
			{
			return builder.getRoot();
			}

		/**
		 * Pushing and then popping returns the cursor to the errors node, so each issue becomes a
		 * sibling entry with its message, line, column and systemId.
		 */
		private void handleError(String type, SAXParseException e)
			{
			builder.pushNode(type);
			builder.addNode("message", e.getMessage());
			builder.addNode("line", e.getLineNumber());
			builder.addNode("column", e.getColumnNumber());
			builder.addNode("systemId", e.getSystemId());
			builder.popNode();
			}

		public boolean getHadErrorOrFatalError()
			{
			return mFailed;
			}
		}
	}
