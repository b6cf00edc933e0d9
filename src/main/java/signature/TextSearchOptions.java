package signature;

/**
 * Holds the options of one text search on a single page. Never changed after construction.
 */
public class TextSearchOptions {
  private final String searchText;
  private final int page;
  private final boolean caseSensitive;
  private final boolean wholeWordSearch;

  public TextSearchOptions(String searchText, int page, boolean caseSensitive, boolean wholeWordSearch) {
    this.searchText = searchText;
    this.page = page;
    this.caseSensitive = caseSensitive;
    this.wholeWordSearch = wholeWordSearch;
  }

  public String getSearchText() {
    return searchText;
  }

  public int getPage() {
    return page;
  }

  public boolean isCaseSensitive() {
    return caseSensitive;
  }

  public boolean isWholeWordSearch() {
    return wholeWordSearch;
  }
}
