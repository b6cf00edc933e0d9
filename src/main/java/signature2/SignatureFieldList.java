package signature2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignatureFieldList {
    /**
     * Holds SignatureSpec elements, which parseFields reads back as List<SignatureSpec>.
     */
    private List fields = new ArrayList();
    private Map cache = new HashMap();


    SignatureFieldList() {

    }

    /**
     * Sets the list of signature specs; null resets it to an empty list.
     *
     * @param fields value to set
     */
    public void setFields(List fields) {
        if (fields != null) {
            this.fields = fields;
        } else {
            this.fields = new ArrayList();
        }
    }

    /**
     * Gets the list of signature specs.
     *
     * @return the signature specs
     */
    public List getFields() {
        return fields;
    }

    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (this == o)
            return true;
        if (o.getClass() != getClass())
            return false;
        SignatureFieldList r = (SignatureFieldList) o;
        // Both the cache map and the field list take part in equality, and hashCode combines the
        // same two, so the two methods stay consistent.
        return r.getCache().equals(cache) && r.getFields().equals(fields);
    }

    public int hashCode() {
        int hash = 7;
        hash = hash + cache.hashCode();
        hash = hash * 7 + fields.hashCode();
        return hash;
    }


    private Map getCache() {
        return cache;
    }


}
