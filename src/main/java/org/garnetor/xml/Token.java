/*
 * Holds one element event: its type, namespace URI, local name, prefix and a reusable array of
 * attributes, of which only the first attEnd are live. Index-based accessors return null outside
 * that range instead of throwing. ensureCapacity grows the array and fills spare slots with fresh
 * Attribute objects, so readers and writeTo can overwrite fields in place rather than allocate new
 * attributes for each token.
 */
package org.garnetor.xml;

public final class Token {
    
    public byte type;
    
    public String uri;
    
    public String localName;
    
    /**
     * Number of live attributes; slots from attEnd upward are spare and may still hold values from
     * an earlier token.
     */
    public int attEnd;
    
    public Attribute [] attArr;
    
    public byte getType() {
	return type;
    }

    /**
     * The attribute array and prefix are kept, so later tokens reuse the same Attribute objects;
     * uri becomes empty while localName becomes null.
     */
    public void clear() {
	type = 0;
	uri = "";
	localName = null;
	attEnd = 0;	
    }

    public String getLocalName() {
	return localName;
    }
    
    public String getNamespace() {
	return uri;
    }

    public int getAttributeCount() {
	return attEnd;
    }

    public String getAttributeLocalName(int index) {
	if (index < 0 || index >= attEnd) return null;
	return attArr[index].localName;
    }
    
    public String getAttributeNamespace(int index) {
	if (index < 0 || index >= attEnd) return null;
	return attArr[index].uri;
    }
    
    public String getAttributeValue(int index) {
	if (index < 0 || index >= attEnd) return null;
	return attArr[index].value;
    }

    public String getAttributeValue(String namespace, String localName) {
	// A null or empty namespace matches only attributes with a null or empty URI; otherwise the
	// URI must match exactly. The first match wins, and a null localName argument fails on the
	// equals call.
	for(int i = 0; i < attEnd; i++) {
	    if (!localName.equals(attArr[i].localName)) {
		continue;
	    }

	    if (namespace == null || namespace.length() == 0) {
		if (attArr[i].uri == null 
		    || attArr[i].uri.length() <= 0) {
	    
		    return attArr[i].value;	
		} 
	    } else {
		if (namespace.equals(attArr[i].uri)) {
		    return attArr[i].value;
		}
	    }
	}

	return null;
    }
    
    public String toString() {
	StringBuffer b = new StringBuffer();
	
	b.append(localName);
	b.append("(");
	b.append(uri);
	b.append(")");
	
	b.append(type == Tokenizer.START_TOKEN ? "S" : 
		type == Tokenizer.END_TOKEN ? "E" : "U");
	b.append("[");
	for(int i = 0; i < attEnd; i++) {
	    if ( i != 0) {
		b.append(",");
	    }
	    b.append(getAttributeLocalName(i));
	    b.append("(");
	    b.append(getAttributeNamespace(i));
	    b.append(")");
	    b.append("{");
	    b.append(getAttributeValue(i));
	    b.append("}");
	}
	b.append("]");
	return b.toString();
    }
    
    public String prefix = null;
    
    public Attribute getAttribute(int idx) {
        return attArr[idx];
    }
    
    public void ensureCapacity(int size) {
        // Capacity becomes twice the request, or 10 for a request of zero, and the array never
        // shrinks. Example: size 6 on a 10-slot array gives 12 slots, with the first attEnd
        // entries copied and the rest filled with new objects.
        int newSize = 2 * size;
        if (newSize == 0) {
           newSize = 10;
        }
        
        if (attArr == null || attArr.length < newSize) {
            Attribute [] newAttArr = new Attribute[newSize];
            if (attArr != null) {
               System.arraycopy(attArr, 0, newAttArr, 0, attEnd);
            }
            for(int i=attEnd; i<newSize; i++) {
                newAttArr[i] = new Attribute();
            }            
            attArr = newAttArr;
         }        
    }
    
    public void writeTo(Token token) {
       token.type = 0;
       token.prefix = prefix;
       token.localName = localName;
       token.type = type;
       token.uri = uri;
            
       // Each attribute is written into the target's own slot object, created by ensureCapacity,
       // rather than the slot reference being shared; the target's attEnd is set even when this
       // token has no array.
       if (attArr != null) {
          token.ensureCapacity(attEnd);
          
          for(int i=0; i<attEnd; i++) {
             attArr[i].writeTo(token.attArr[i]);
          }
       }
       token.attEnd = attEnd;
    
    }
    
}
