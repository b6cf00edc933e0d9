package app.repaint;

/**
 * Told by the form widgets that they are about to move the focus to another field, so that the
 * scroll view treats the following scroll as a jump (implemented by STSignoScrollView).
 */
public interface ChangeNotifier {
    void notifyChange();
}
