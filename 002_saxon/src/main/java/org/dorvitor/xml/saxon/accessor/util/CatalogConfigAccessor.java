/*
 * Builds one Apache resolver Catalog from the catalog files that imported spaces declare. Spaces
 * are listed by active:SimpleImportDiscovery. For each one, res:/etc/system/XMLCatalog.xml is
 * requested inside that space's scope, and every catalog entry it lists is parsed into the same
 * Catalog. A space that fails to supply that resource is skipped. The filled Catalog is the
 * response.
 */
package org.dorvitor.xml.saxon.accessor.util;

import org.apache.xml.resolver.Catalog;
import org.apache.xml.resolver.CatalogManager;
import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.layer0.util.NKProtocolHandlerRegistry;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.impl.Version;

public class CatalogConfigAccessor extends StandardAccessorImpl
{
    public CatalogConfigAccessor()
    {
        declareThreadSafe();
    }
    
    public void onSource(INKFRequestContext context) throws Exception
    {
        CatalogManager cm = new CatalogManager();
        cm.setRelativeCatalogs(false);
        Catalog catalog = new Catalog(cm);
        // The readers must be set up before parseCatalog is called, otherwise the catalog has no
        // parsers for its entry files.
        catalog.setupReaders();
        IHDSNode importedSpaces = (IHDSNode) context.source("active:SimpleImportDiscovery", IHDSNode.class);
        IKernel k = context.getKernelContext().getKernel();
        for (IHDSNode spaceNode : importedSpaces.getNodes("/config/space"))
        {
            IIdentifier uri = new SimpleIdentifierImpl(spaceNode.getFirstValue("uri").toString());
            Version version = new Version(spaceNode.getFirstValue("version").toString());
            // The same version is passed as both bounds, so the space is looked up at exactly the
            // version discovery reported.
            ISpace space = k.getSpace(uri, version, version);
            // An orphaned root scope confines the request below to this one space rather than to
            // the caller's scope chain.
            IRequestScopeLevel scope = RequestScopeLevelImpl.createOrphanedRootScopeLevel(space, context.getKernelContext().getRequestScope());
            INKFRequest req = context.createRequest("res:/etc/system/XMLCatalog.xml");
            req.setRequestScope(scope);
            // If the request or the catalog parsing throws NKFException, for example when the
            // space has no such resource, that space is skipped and the loop continues.
            try
            {
                Object rep = context.issueRequest(req);
                IHDSNode configNode;
                // The config may arrive in another representation, so it is transrepted to HDS
                // when needed.
                if (!(rep instanceof IHDSNode))
                {
                    configNode = (IHDSNode) context.transrept(rep, IHDSNode.class);
                }
                else
                {
                    configNode = (IHDSNode) rep;
                }
                for (IHDSNode catalogNode : configNode.getNodes("/XMLCatalog/catalog"))
                {
                    // Each entry is turned into a global URL within the space's scope, because the
                    // catalog parser reads URLs rather than resource identifiers.
                    catalog.parseCatalog(NKProtocolHandlerRegistry.getGlobalURL(context, scope, (String) catalogNode.getValue()));
                }
            } 
            catch (NKFException e)
            {
               //not found
            }
        }
        context.createResponseFrom(catalog);
    }
}
