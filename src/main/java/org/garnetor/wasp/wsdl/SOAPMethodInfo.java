package org.garnetor.wasp.wsdl;

import javax.xml.namespace.QName;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;

/**
 * Operation metadata (names, parts, encodings, style) built from WSDL. Invariant used by the
 * serializer: when <code>returnValuePart != null</code>, <code>parts</code> excludes it and
 * <code>parts[i]</code> ↔ <code>args[i + argOffset]</code>.
 */
public class SOAPMethodInfo {
    public QName requestName;

    public String requestMessageEncodingURI;

    public int operationType;

    public SOAPMethodInfo.PartInfo[] parts;

    public boolean rpcOperation;

    public QName inWrapperQName;

    public QName outWrapperQName;

    public QName responseName;

    public SOAPMethodInfo.PartInfo returnValuePart;

    public String responseMessageEncodingURI;

    public boolean containsResponseAttachment;

    public boolean useDime;

    public String operationName;

    public boolean isSchemaCorrect() {
        throw new UnsupportedOperationException();
    }

    public void setCorrectSchema(org.garnetor.xml.schema.Schema schema) {
        throw new UnsupportedOperationException();
    }

    public SOAPMethodInfo.RequiredElements getRequiredInElements() {
        throw new UnsupportedOperationException();
    }

    public boolean isVoid() {
        throw new UnsupportedOperationException();
    }

    public static class PartInfo {
        public String partName;

        public int partType;

        public Type inSchemaType;

        public Member inSchemaElement;

        public Type outSchemaType;

        public Member outSchemaElement;

        public boolean isAttachment;

        public String mimeType;
    }

    public static class RequiredElements {
        public SOAPMethodInfo.RequiredElements.Invocation newInvocation() {
            throw new UnsupportedOperationException();
        }

        public static class Invocation {
            public void nillElement(QName element) {
                throw new UnsupportedOperationException();
            }

            public void notNillElement(QName element) {
                throw new UnsupportedOperationException();
            }

            public void endInvocation() {
                throw new UnsupportedOperationException();
            }
        }
    }
}
