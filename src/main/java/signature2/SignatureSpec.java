/*
 * Carries one parsed signature entry: its index, placement, signer, dialog text, stamp text, date
 * format and a boolean stored as required. All values are set once by the package-private
 * constructor, and only the placement, index and signer are readable from outside. Equality and
 * hashing use all seven fields, so two specs differ if any text or the flag differs.
 */
package signature2;

public class SignatureSpec {

        private String dialog;

        private String dateFormat;

        private String stampText;

        private boolean required;

        /**
         * Keeps -1 only under the private no-arg constructor alone; the full constructor always
         * overwrites it.
         */
        private short index =-1;

       private FieldPlacement placement;

       private String signer;

        private SignatureSpec() {
        }

        private String getDialog() {return dialog;}
        private String getDateFormat() {return dateFormat;}
        private String getStampText() {return stampText;}
        private boolean isRequired() {return required;}


        public FieldPlacement getPlacement() {return placement;}

        public short getIndex() {
            return index;
        }

        public String getSigner(){return signer;}

        /**
         * Reads the other instance's private getters and fields directly, which Java allows within
         * the same class; placement comparison defers to FieldPlacement.equals and so ignores its
         * repeated flag.
         */
        public boolean equals(Object o){
             if (o == null)
                return false;
             if (this == o)
                return true;
             if (o.getClass() != getClass())
                return false;
             SignatureSpec r = (SignatureSpec) o;
             return (r.getIndex() == index &&
                 sameValue(r.getPlacement(),placement) &&
                 sameValue(r.signer,signer) &&
                 sameValue(r.getDialog(),dialog) &&
                 sameValue(r.getStampText(),getStampText()) &&
                 required == r.isRequired() &&
                 sameValue(r.getDateFormat(), getDateFormat()));
        }

        /**
         * Same hash*7 + term folding as FieldPlacement, in index, placement, signer, dialog,
         * stamp, flag, date format order; each null field adds 0.
         */
        public int hashCode(){
            int hash = 7;
            hash = hash + index ;
            hash = hash * 7 + (placement == null ? 0: placement.hashCode());
            hash = hash * 7 + (signer == null ? 0: signer.hashCode());
            hash = hash * 7 + (dialog == null ? 0: dialog.hashCode());
            hash = hash * 7 + (stampText == null ? 0: stampText.hashCode());
            hash = hash * 7 + (required ? 1:0);
            hash = hash * 7 + (dateFormat == null ? 0: dateFormat.hashCode());
            return hash;
        }

         /**
          * Leaves out stamp text, the flag and the date format.
          */
         public String toString(){
            return "Index: "+index+" Coordinates: "+placement+" Signer: "+signer+" Dialog: "+dialog;
         }

    private boolean sameValue(Object o1, Object o2) {
        return ((o1 == null && o2 == null) || ( o1 != null && o1.equals(o2)) );
    }


  SignatureSpec(short index, FieldPlacement fieldPlacement, String signer, String dialog, String stamp, boolean required, String dateFormat) {
            this();
            this.index = index;
            this.placement = fieldPlacement;
            this.signer = signer;
            this.dialog = dialog;
            this.required =required;
            this.dateFormat=dateFormat;
            this.stampText=stamp;
        }
    }
