package com.ixretia.wasp.examples;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.garnetor.wasp.types.RequestMessageAttachment;
import org.garnetor.wasp.types.ResponseMessageAttachment;

/**
 * The attachment example (published at <code>/text</code> by <code>conf/wasp.xml</code>,
 * document/literal): a multipart/related request whose <code>arg0</code> refers to a text
 * attachment (<code>href="cid:.."</code>) is answered by a multipart/related response whose
 * <code>arg1</code> refers to the attachment holding that text in upper case.
 */
public class TextService {
    /** Fills <code>result</code> with the text of <code>text</code> in upper case. */
    public void upper(RequestMessageAttachment text, ResponseMessageAttachment result) throws IOException {
        InputStream in = text.getData();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int b = in == null ? -1 : in.read(); b >= 0; b = in.read()) {
            data.write(b);
        }
        result.setData(new ByteArrayInputStream(data.toString("UTF-8").toUpperCase().getBytes("UTF-8")));
    }
}
