/*
 * Validates an operand against a Schematron schema by chaining three XSLT requests. The schema is
 * first compiled into a validation stylesheet with conformance1-5.xsl. That generated stylesheet
 * is then applied to the operand. Its report is finally reduced to a boolean document by
 * toBoolean.xsl and returned as text/xml.
 */
package org.dorvitor.xml.saxon.accessor.schematron;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class ValidateSchematron2Accessor extends StandardAccessorImpl
{
    public ValidateSchematron2Accessor()
    {
        declareThreadSafe();
    }
    
    public void onSource(INKFRequestContext context) throws Exception
    {
        //parse conformance1-5.xsl
        String op = context.getThisRequest().getArgumentValue("operator");
        // The stylesheet names used below are relative, so they resolve against this base.
        context.setCWU("ffcpl:/org/ten60/ura/schematron/");
        INKFRequest req = context.createRequest("active:xslt");
        req.addArgument("operator", "conformance1-5.xsl");
        // An operator beginning with ffcpl is passed on as that identifier; any other value is
        // passed as arg:operator, which refers back to this request's own operator argument.
        if (op.startsWith("ffcpl"))
        {
            req.addArgument("operand", op);
        }
        else
        {
            req.addArgument("operand", "arg:operator");
        }
        //this is our XConformance Transform transform
        Object rep = context.issueRequest(req);
               
        req = context.createRequest("active:xslt2");
        // The generated stylesheet is passed by value, so the second XSLT request uses the
        // representation returned by the first.
        req.addArgumentByValue("operator", rep);
        req.addArgumentByValue("operand", context.source("arg:operand"));
        //apply the generated transform to the operand
        rep = context.issueRequest(req);
        
        //reduce the validation result to a boolean
        req = context.createRequest("active:xslt2");
        req.addArgument("operator", "toBoolean.xsl");
        req.addArgumentByValue("operand",rep);
        
        rep = context.issueRequest(req);
        INKFResponse resp = context.createResponseFrom(rep);
        resp.setMimeType("text/xml");
    }
}
