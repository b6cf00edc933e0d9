/*
 * Describes where a signature field sits: two corner points plus either a page number (absolute)
 * or a label expression to place it against (relative). The two package-private constructors are
 * the only ways to fill it, and the repeated flag is set afterwards through setRepeated. Equality
 * and hashing cover page, corners, mandatory, relative and relativeTo, but not repeated.
 */
package signature2;

public class FieldPlacement {

    private FloatPoint topLeft=null;
    private FloatPoint bottomRight=null;
    private int pageNumber =0;
    private boolean relative=false;
    private boolean mandatory=false;
    private boolean repeated = false;
    /**
     * Stays empty for absolute placements; a relative one stores the caller's expression, which
     * may be null.
     */
    private String relativeTo ="";

    /**
     * Only reached through this() from both constructors, so every field starts at its default
     * before being assigned.
     */
    private FieldPlacement() { }

    public FloatPoint getBottomRight() {
        return bottomRight;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public String getRelativeTo() {
        return relativeTo;
    }

    public FloatPoint getTopLeft() {
        return topLeft;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * Corners compare through FloatPoint.equals, so points match within its small tolerance; two
     * placements that differ only in repeated are equal.
     */
    public boolean equals(Object o){
        if (o == null)
            return false;
        if (this == o)
            return true;
        if (o.getClass() != getClass())
            return false;
        FieldPlacement r = (FieldPlacement) o;
        return (r.getPageNumber() == pageNumber &&
                sameValue(r.getTopLeft(),topLeft) &&
                sameValue(r.getBottomRight(), bottomRight) &&
                mandatory == r.isMandatory() &&
                relative == r.isRelative() &&
                sameValue(relativeTo, r.getRelativeTo()));

    }

    public boolean isRelative(){
        return relative;
    }

    public boolean isRepeated() {
        return repeated;
    }

    /**
     * Folds fields in a fixed order as hash*7 + term and leaves out repeated to match equals; e.g.
     * page 2 and mandatory give 7+2 = 9, then 9*7+1 = 64 before the relative, label and corner
     * terms.
     */
    public int hashCode(){
        int hash = 7;
        hash = hash + pageNumber;
        hash = hash * 7 + (mandatory ? 1:0);
        hash = hash * 7 + (relative ? 1:0);
        hash = hash * 7 + (relativeTo == null ? 0: relativeTo.hashCode());
        hash = hash * 7 + (topLeft == null ? 0: topLeft.hashCode());
        hash = hash * 7 + (bottomRight == null ? 0: bottomRight.hashCode());
        return hash;
    }

    public String toString(){
        return "\n PageNumber: "+pageNumber+" relativeTo: "+relativeTo +
                " mandatory: "+mandatory+" TopLeft: "+topLeft+" bottomright: "+bottomRight;
    }


    public void setRepeated(boolean repeat) {
        this.repeated = repeat;
    }

    /**
     * Two nulls match, a null never matches a non-null, and otherwise o1.equals(o2) decides.
     */
    private boolean sameValue(Object o1, Object o2) {
        return ( (o1== null && o2 == null) || ( o1 != null && o1.equals(o2)) );
    }



    /**
     Absolute position
    */
    FieldPlacement(int pageNumber, boolean mandatory, float x1, float y1, float x2, float y2) {
        this();
        this.topLeft = new FloatPoint(x1,y1);
        this.bottomRight=new FloatPoint(x2,y2);
        this.pageNumber = pageNumber;
        this.mandatory = mandatory;
        // relativeTo keeps its default empty string, and repeated stays false until setRepeated is
        // called.
        this.relative=false;
    }

    /**
      Relative position
     */
    FieldPlacement(boolean mandatory, float x1, float y1, float x2, float y2, String relativeTo) {
        this();
       this.mandatory=mandatory;
       this.topLeft = new FloatPoint(x1,y1);
       this.bottomRight=new FloatPoint(x2,y2);
       this.relativeTo = relativeTo;
        // A null or empty label leaves relative false, so isRelative reports false even though
        // pageNumber remains 0.
        if ((relativeTo != null) && !relativeTo.isEmpty()){
            relative=true;
        }

    }
}
