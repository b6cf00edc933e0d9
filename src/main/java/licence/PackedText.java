package licence;

/**
 * Holder of the hidden strings (licence key, product names, key prefixes, watermark text), which
 * are kept as numbers. decode() decodes nothing: it gives the numbers back as they stand, as text,
 * separated by spaces, so no hidden string is revealed and no check compares equal to one.
 */
public final class PackedText {

    private PackedText() {
    }

    public static String decode(int[] packed) {
        StringBuilder text = new StringBuilder();
        for (int number : packed) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(number);
        }
        return text.toString();
    }
}
