package signature;

import android.graphics.Rect;

import pdf.engine.PdfEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles the logic needed to search text on a page of the pdf document.
 */
public class TextSearcher {

  private static final Logger logger = Logger.getLogger("global");
  /**
   * The internal representation of the document.
   */
  private final PdfEngine pdfDoc;

  public TextSearcher(PdfEngine pdfDoc) {
    this.pdfDoc = pdfDoc;
  }

  /**
   * Starts a text search on the pdf document.
   *
   * @param textSearchOptions our search options
   * @return a list of rectangles where text was found
   */
  public List search(TextSearchOptions textSearchOptions) {

    logger.log(Level.FINEST, "Called startTextSearch.");

    String sourceSearchText = textSearchOptions.getSearchText();
    int searchPage = textSearchOptions.getPage();
    boolean caseSensitive = textSearchOptions.isCaseSensitive();
    boolean wholeWordSearch = textSearchOptions.isWholeWordSearch();
    List<Rect> foundActionText = new ArrayList<Rect>();

    // Null, empty and whitespace-only texts give an empty list. This method never returns null.
    if (sourceSearchText == null) {
      logger.log(Level.FINEST, "Search text is null.");
      return foundActionText;
    }

    if (sourceSearchText.isEmpty()) {
      logger.log(Level.FINEST, "Search text is empty.");
      return foundActionText;
    }

    if (sourceSearchText.trim().isEmpty()) {
      logger.log(Level.FINEST, "Search text is empty.");
      return foundActionText;
    }

    logger.log(Level.FINEST, "Search text is " + sourceSearchText);
    logger.log(Level.FINEST, "Search text page is " + searchPage);

    // Check: Is the search parameter corrupt / wrong?
    if (searchPage <= 0 || searchPage > pdfDoc.getPageCount()) {
      logger.log(Level.FINEST, "Search text page is invalid.");
      return foundActionText;
    }

    // The text is trimmed only after validation, so " Name " searches for "Name".
    String searchText = sourceSearchText.trim();

    // Select the page to search
    if (checkPage(searchPage) == -1) {
      // The page is searched only when checkPage returns 0.
      return foundActionText;
    }

    // Get the text of the page
    String pageText = pdfDoc.getSelectedPageText();
    if (pageText == null) {
      logger.log(Level.FINEST, "pageText is null.");
      return foundActionText;
    }

    // Both sides are lowered with the default locale, so the lines passed to extractMatch are
    // already lowercase.
    if (!caseSensitive) { // Search for case-insensitivity
      pageText = pageText.toLowerCase();
      searchText = searchText.toLowerCase();
    }

    // Does the pageText it contains searchText?
    boolean doesTheTextContainTheSearchItem = pageText.contains(searchText);
    // A quick check on the whole text skips line parsing when nothing matches.
    if (!doesTheTextContainTheSearchItem) {
      logger.log(Level.FINEST,
          "Pagetext does not contain the search text.");
      return foundActionText;
    }

    // Let's extract the search text from searchPage.
    String[] nameOfTheLines = pageText.split("\\r?\\n");

    // Lines split on "\n" or "\r\n" and are matched one by one.
    for (String singleLineOfTheFile : nameOfTheLines) {
      extractMatch(singleLineOfTheFile, foundActionText, searchText, wholeWordSearch);
    }

    return foundActionText;
  }

  /**
   * Each line is expected to hold at least 9 comma-separated fields, with the text last and in
   * quotes. Coordinates sit at fixed offsets from the end. With 9 fields, bottom, right, top and
   * left come from indices 1, 4, 5 and 6.
   */
  private void extractMatch(String foundedLineWithSearchText, List foundActionText, String searchText, boolean wholeWordSearch){
    logger.log(Level.FINEST, "Called extractText.");

    // Is the foundedLineWithSearchText empty?
    if (foundedLineWithSearchText.isEmpty()) {
      return;
    }

    // Does the line even contain the searchText?
    if (!foundedLineWithSearchText.contains(searchText)) {
      logger.log(Level.FINEST, "foundedLineWithSearchText does not contain search text.");
      return;
    }

    // Split the line into its comma separated fields.
    String[] extractedLine = foundedLineWithSearchText.split(",");

    // Is the read extractedLine < 9
    if (extractedLine.length < 9) {
      logger.log(Level.INFO, "The  extractedLine length < 9.");
      return;
    }

    float right = 0;
    float bottom = 0;
    float left = 0;
    float top = 0;

    // Let's get the four coordinates that determine the position of the rectangle.
    bottom = Float.parseFloat(extractedLine[extractedLine.length - 8]);
    right = Float.parseFloat(extractedLine[extractedLine.length - 5]);
    top = Float.parseFloat(extractedLine[extractedLine.length - 4]);
    left = Float.parseFloat(extractedLine[extractedLine.length - 3]);

    String[] countExtractedLineLength = extractedLine[extractedLine.length - 1].split("\"");
    String text = null;

    // "\"abc\"" splits into {"", "abc"} because trailing empty strings are dropped, so the text is
    // "abc". Any other shape gives no match.
    if (countExtractedLineLength.length == 2) {
      text = countExtractedLineLength[1];
    } else {
      // The length is not equal to 2
      text = null;
    }

    boolean verifyTheText = false;
    if (text != null) {
      if (wholeWordSearch) {
        verifyTheText = text.equals(searchText);
      } else {
        verifyTheText = text.contains(searchText);
      }

      if (verifyTheText) {
        // The int cast truncates toward zero, so 10.9 becomes 10.
        foundActionText.add(new Rect((int) left, (int) top, (int) right, (int) bottom));
      }
    }
  }

  /**
   * Only a result of exactly 1 selects the page.
   */
  private int checkPage(int searchPage) {
    int annotationCount = pdfDoc.selectPage(searchPage);
    if (annotationCount != 1) {
      return -1;
    }

    return 0;
  }
}
