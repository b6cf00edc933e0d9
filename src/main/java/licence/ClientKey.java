package licence;

/**
 * What loading the licence gave: the licence file's text, or the error code when there is none.
 */
public class ClientKey {

    private String text;
    private int number;

    public ClientKey setText(String text) {
        this.text = text;
        return this;
    }

    public ClientKey setNumber(int number) {
        this.text = null;
        this.number = number;
        return this;
    }

    public boolean isTextMode() {
        return text != null;
    }

    public String getText() {
        return text;
    }

    public int getNumber() {
        return number;
    }
}
