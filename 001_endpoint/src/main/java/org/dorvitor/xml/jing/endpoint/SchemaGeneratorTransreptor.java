/*
 * Turns a binary stream into a compiled Jing Schema. The primary source is wrapped as a SAX
 * InputSource carrying the request identifier and the stream's encoding, then passed to
 * AutoSchemaReader, which detects the schema language from the content. Entity lookups made while
 * reading the schema go back through the request context, and the resulting Schema object becomes
 * the response.
 */
package org.dorvitor.xml.jing.endpoint;

import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.auto.AutoSchemaReader;
import com.thaiopensource.xml.sax.ErrorHandlerImpl;
import com.thaiopensource.xml.sax.Sax2XMLReaderCreator;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.xml.util.NKFEntityResolver;
import org.xml.sax.InputSource;

public class SchemaGeneratorTransreptor extends StandardTransreptorImpl
	{

	public SchemaGeneratorTransreptor()
		{
		declareThreadSafe();
		declareToRepresentation(Schema.class);
		}

	public void onTransrept(INKFRequestContext context) throws Exception
		{
		IReadableBinaryStreamRepresentation src = (IReadableBinaryStreamRepresentation)context.sourcePrimary(IReadableBinaryStreamRepresentation.class);

		InputSource in = new InputSource(src.getInputStream());
		// The request identifier serves as the system ID, so relative includes in the schema
		// resolve against it.
		in.setSystemId(context.getThisRequest().getIdentifier());
		in.setPublicId(context.getThisRequest().getIdentifier());
		in.setEncoding(src.getEncoding());

		AutoSchemaReader reader = new AutoSchemaReader();
		PropertyMapBuilder builder = new PropertyMapBuilder();
		builder.put(ValidateProperty.XML_READER_CREATOR,new Sax2XMLReaderCreator());
		builder.put(ValidateProperty.ERROR_HANDLER,new ErrorHandlerImpl());
		// Routes entity lookups made while parsing the schema through this request context.
		builder.put(ValidateProperty.ENTITY_RESOLVER, new NKFEntityResolver(context));

		Schema schema = reader.createSchema(in,builder.toPropertyMap());

		context.createResponseFrom(schema);

		}

	}
