package org.garnetor.wasp.wsdl;

import java.io.ByteArrayOutputStream;

import javax.wsdl.Definition;

import com.garnetor.debug.Category;
import com.garnetor.wsdl.factory.WSDLFactoryImpl;
import com.ixretia.wasp.ServiceManagerImpl;
import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.webservice.RawService;

/**
 * The GET service bound at <code>/wsdl</code> (<code>&lt;GetServiceBinding name="/wsdl"
 * serviceClassRef="WSDLService" adaptor="default"/&gt;</code>): the service manager hands it
 * every GET with no service of its own (e.g. <code>/path?wsdl</code>). It answers the WSDL of
 * the service at the request path, with the addresses set to the request URL (or the binding's
 * serviceURL), as text/xml; 404 when no service or WSDL is there.
 */
public class WSDLService implements RawService {
    private static final Category log = Category.getCategory("org.garnetor.wasp.wsdl.WSDLService");

    public void process(Connection connection) throws Exception {
        String url = connection.getURI().toExternalForm();
        int q = url.indexOf('?');
        if (q >= 0) {
            url = url.substring(0, q);
        }
        String path = connection.getURI().getPath();
        ServiceManagerImpl manager = (ServiceManagerImpl) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
        ByteArrayOutputStream body = null;
        // the addresses of a cached definition are rewritten per request: write it under the lock
        synchronized (WSDLService.class) {
            Definition def = manager.getDefinition(path, url, true);
            if (def != null) {
                body = new ByteArrayOutputStream();
                new WSDLFactoryImpl().newWSDLWriter().writeWSDL(def, body);
            }
        }
        OutputMessage out = connection.getOutputMessage();
        if (body == null) {
            log.debug("No WSDL for " + path);
            out.setStatusCode(404);
            out.setContentType("text/plain; charset=utf-8");
            out.write(("No service at " + path).getBytes("UTF-8"));
            return;
        }
        out.setContentType("text/xml; charset=utf-8");
        body.writeTo(out);
    }
}
