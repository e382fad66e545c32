package com.ixretia.wasp.examples;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.ixretia.wasp.webservice.RawService;

/**
 * The raw service of the README example (published at <code>/echo</code> by
 * <code>conf/wasp.xml</code>): answers any request with <code>path: TEXT</code> (text/plain),
 * TEXT being the request body, or else the <code>text</code> parameter, in upper case.
 */
public class EchoService implements RawService {
    public void process(Connection connection) throws Exception {
        InputStream in = connection.getInputMessage();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        String text = body.size() > 0 ? body.toString("UTF-8") : connection.getURI().getParameter("text");
        OutputMessage out = connection.getOutputMessage();
        out.setContentType("text/plain; charset=utf-8");
        out.write((connection.getURI().getPath() + ": " + (text == null ? "" : text.toUpperCase())).getBytes("UTF-8"));
    }
}
