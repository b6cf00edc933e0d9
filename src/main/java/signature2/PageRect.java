/*
 * Holds an integer rectangle (left, top, right, bottom) plus the page it lies on; the edges have
 * public accessors while the page, defaulting to 0, is read and written only within the package.
 */
package signature2;

public class PageRect {
  private int left;
  private int top;
  private int right;
  private int bottom;
  private int page = 0;

  public  int getBottom(){
    return bottom;
  }

  public int getRight(){
    return right;
  }

  public int getTop() {
    return top;
  }

  public int getLeft(){
    return left;
  }

  int getPage(){return page;}


  public void setLeft(int left) {
    this.left = left;
  }

  public void setTop(int top) {
    this.top = top;
  }

  public void setRight(int right) {
    this.right = right;
  }

  public void setBottom(int bottom) {
    this.bottom = bottom;
  }

  void setPage(int page) {
    this.page = page;
  }
}
