package licence;

/**
 * The licensed products under the name the capture dialog uses; they are the constants of
 * {@link LicenceManager2.ProductType}.
 */
public final class LicenceProducts {

    private LicenceProducts() {
    }

    public static final class ProductType {

        public static final LicenceManager2.ProductType SIGNO_SIGNATURE_CAPTURE =
                LicenceManager2.ProductType.SIGNO_SIGNATURE_CAPTURE;

        private ProductType() {
        }
    }
}
