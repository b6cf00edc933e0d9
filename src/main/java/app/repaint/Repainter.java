package app.repaint;

/**
 * Told by the form widgets that the toolbar state changed and the options menu must be redrawn
 * (implemented by SigningViewer).
 */
public interface Repainter {
    void repaint();
}
