/*
 * Runs the jing accessor end to end through the kernel. Each test writes schemas and instance
 * documents into the temporary folder and builds an active:jing identifier whose operand and
 * operator are their file: URIs. It then compares the text written for the response. JUnit gives
 * each test method its own folder, so tests that reuse names such as invalid.xml don't see each
 * other's files.
 */
package org.dorvitor.xml.jing.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dorvitor.container.Kernel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * active:jing as the start runs it: the module's classes folder loaded through its module.xml and
 * one request issued to the kernel.
 */
public class JingModuleTest
	{
	@TempDir
	Path dir;

	/**
	 * Answers the file's URI, the form that the identifiers take as argument values.
	 */
	private String file(String name, String content) throws Exception
		{
		Path path = dir.resolve(name);
		Files.writeString(path, content);
		return path.toUri().toString();
		}

	/**
	 * target/classes is passed ahead of the identifier as the module folder to load, and the
	 * identifier comes last. The collected bytes are decoded as UTF-8 for the assertions.
	 */
	private String run(String identifier) throws Exception
		{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Kernel.run(new String[] { "target/classes", identifier }, out);
		return out.toString(StandardCharsets.UTF_8);
		}

	private String relaxNG() throws Exception
		{
		// body.rng has to exist before note.rng is used, because note.rng pulls it in through
		// externalRef href='body.rng', which resolves beside note.rng in the same folder.
		file("body.rng", "<element name='body' xmlns='http://relaxng.org/ns/structure/1.0'><text/></element>");
		return file("note.rng", "<element name='note' xmlns='http://relaxng.org/ns/structure/1.0'>"
				+ "<element name='to'><text/></element><externalRef href='body.rng'/></element>");
		}

	private String schematron() throws Exception
		{
		// The assert fails for a note without a to child, and the report fires for a note with a
		// body. A complete note therefore yields only a report, and a note lacking to yields an
		// error.
		return file("note.sch", "<schema xmlns='http://purl.oclc.org/dsdl/schematron'><pattern><rule context='note'>"
				+ "<assert test='to'>A note needs a to.</assert><report test='body'>The note has a body.</report>"
				+ "</rule></pattern></schema>");
		}

	@Test
	public void relaxNGAnswersValidityAndLogsErrors() throws Exception
		{
		String schema = relaxNG();
		String valid = file("valid.xml", "<note><to>Ann</to><body>Hi</body></note>");
		String invalid = file("invalid.xml", "<note><body>Hi</body></note>");
		assertEquals("true", run("active:jing+operand@" + valid + "+operator@" + schema));
		// System.err is swapped only around the invalid request and restored in finally. The log
		// therefore holds just that run's output, and later tests print to the real stream even if
		// the assertion throws.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
		try
			{
			assertEquals("false", run("active:jing+operand@" + invalid + "+operator@" + schema));
			}
		finally
			{
			System.setErr(err);
			}
		assertTrue(log.toString(StandardCharsets.UTF_8).contains("Document " + invalid + " is not valid"), log.toString());
		}

	@Test
	public void errorsinkReceivesTheErrors() throws Exception
		{
		String invalid = file("invalid.xml", "<note><body>Hi</body></note>");
		String sink = dir.resolve("errors.xml").toUri().toString();
		// With an errorsink the answer is still false, and the errors go to errors.xml as XML.
		// Here body appears where the required to is still expected.
		assertEquals("false", run("active:jing+operand@" + invalid + "+operator@" + relaxNG() + "+errorsink@" + sink));
		assertTrue(Files.readString(dir.resolve("errors.xml")).contains("<errors><error><message>element \"body\" not allowed yet"));
		}

	@Test
	public void xmlmodeAnswersTheFlagWithReportsAndErrors() throws Exception
		{
		// xmlmode passes the text "on" through a data: identifier. The answer is then XML holding
		// the flag followed by the reports and errors.
		String request = "+operator@" + schematron() + "+xmlmode@data:text/plain,on";
		String reported = run("active:jing+operand@" + file("valid.xml", "<note><to>Ann</to><body>Hi</body></note>") + request);
		assertTrue(reported.contains("<b>true<errors><report><message>report:"), reported);
		String failed = run("active:jing+operand@" + file("invalid.xml", "<note><body>Hi</body></note>") + request);
		assertTrue(failed.contains("<b>false<errors><error><message>assertion failed:"), failed);
		// The note element is never closed, so parsing fails, and the answer is false with a
		// fatalError.
		String broken = run("active:jing+operand@" + file("broken.xml", "<note><to>Ann</to>") + request);
		assertTrue(broken.contains("<b>false<errors><fatalError>"), broken);
		}
	}
