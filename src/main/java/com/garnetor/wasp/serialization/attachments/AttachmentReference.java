package com.garnetor.wasp.serialization.attachments;

import com.garnetor.wasp.server.adaptor.ServerMessageAttachment;
import com.garnetor.wasp.server.adaptor.ServerMessageAttachmentBC;
import com.garnetor.wasp.server.adaptor.ServerRequestMessageAttachment;
import com.garnetor.wasp.server.adaptor.ServerRequestMessageAttachmentBC;
import com.garnetor.wasp.server.adaptor.ServerResponseMessageAttachment;
import com.garnetor.wasp.server.adaptor.ServerResponseMessageAttachmentBC;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.List;

import org.garnetor.wasp.types.Holder;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.xml.TokenWriter;

/**
 * Holder whose object value is a <code>MessageAttachment</code>: an element that refers to an
 * attachment (<code>href="cid:id"</code>, or a content location) is read as an empty server
 * attachment of the expected kind, and this reference to it is registered under the id; once
 * the request's attachments are known, JavaInvoker calls <code>setAttachment</code> on the value
 * with the attachment of that id. Also the literal (de)serialization of attachment values.
 */
public class AttachmentReference implements Holder {
    private final Class valueClass;
    private Object value;

    public AttachmentReference(Class valueClass, Object value) {
        this.valueClass = valueClass;
        this.value = value;
    }

    /** @return the declared (Java) type of the referring value */
    public Class getValueClass() {
        return valueClass;
    }

    public Object getObjectValue() {
        return value;
    }

    public void setObjectValue(Object value) {
        this.value = value;
    }

    /** @return true for the attachment types of either API */
    public static boolean isAttachmentType(Class c) {
        return MessageAttachment.class.isAssignableFrom(c) || org.garnetor.wasp.MessageAttachment.class.isAssignableFrom(c);
    }

    /** @return true for an attachment type that also goes back in the response (not a request-only one) */
    public static boolean isOutputType(Class c) {
        return isAttachmentType(c) && !org.garnetor.wasp.types.RequestMessageAttachment.class.isAssignableFrom(c)
            && !org.garnetor.wasp.RequestMessageAttachment.class.isAssignableFrom(c);
    }

    /**
     * The value of an element of an attachment type: a server attachment of the kind JavaInvoker
     * gives that type, without data until it is set from the request attachment.
     *
     * @param href       the element's <code>href</code> attribute, or null
     * @param references where the (id, AttachmentReference) entry is added (as Map.Entry), or null
     */
    public static Object read(Class type, String href, List references) {
        Object value = newAttachment(type);
        if (href != null && references != null && value != null) {
            String id = href.regionMatches(true, 0, "cid:", 0, 4) ? href.substring(4) : href;
            references.add(new AbstractMap.SimpleEntry(id, new AttachmentReference(type, value)));
        }
        return value;
    }

    /**
     * Writes the content of an attachment element (its <code>href="cid:.."</code>; the element is
     * entered) and adds the attachment to the message's list.
     */
    public static void write(TokenWriter w, MessageAttachment a, List attachments) throws IOException {
        String id = a.getContentId();
        if (id != null) {
            w.writeAttribute("", "href", "cid:" + (id.startsWith("<") && id.endsWith(">") ? id.substring(1, id.length() - 1) : id));
        }
        if (attachments != null) {
            attachments.add(a);
        }
    }

    /** @return an empty server attachment for a parameter of that type (as JavaInvoker chooses), or null */
    private static MessageAttachment newAttachment(Class c) {
        if (org.garnetor.wasp.RequestMessageAttachment.class.isAssignableFrom(c)) {
            return new ServerRequestMessageAttachmentBC(null, null);
        } else if (org.garnetor.wasp.ResponseMessageAttachment.class.isAssignableFrom(c)) {
            return new ServerResponseMessageAttachmentBC(null, null);
        } else if (org.garnetor.wasp.MessageAttachment.class.isAssignableFrom(c)) {
            return new ServerMessageAttachmentBC(null, null);
        } else if (org.garnetor.wasp.types.RequestMessageAttachment.class.isAssignableFrom(c)) {
            return new ServerRequestMessageAttachment(null, null);
        } else if (org.garnetor.wasp.types.ResponseMessageAttachment.class.isAssignableFrom(c)) {
            return new ServerResponseMessageAttachment(null, null);
        }
        return MessageAttachment.class.isAssignableFrom(c) ? new ServerMessageAttachment(null, null) : null;
    }
}
