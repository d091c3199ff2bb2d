package app.jalrivik.beta;

/** tracks the main frame's current load, so an error page's finish leaves the retry message up */
final class MainFrameLoad {
  private String url;
  private boolean failed;

  /** Begins a new load of url and forgets an earlier failure. */
  void start(String url) {
    this.url = url;
    failed = false;
  }

  /**
   * False while the current load has failed, and for a url that is neither the load begun nor the
   * view's current URL.
   */
  boolean canFinish(String url, String currentUrl) {
    return !failed && url != null && (url.equals(this.url) || url.equals(currentUrl));
  }

  boolean networkError(boolean forMainFrame, String url) {
    return fail(forMainFrame, url);
  }

  /** Only a status of 500 or more counts, since the message says the server has a problem. */
  boolean serverError(boolean forMainFrame, String url, int status) {
    return status >= 500 && fail(forMainFrame, url);
  }

  // Only the main frame of the load that start began can fail it.
  private boolean fail(boolean forMainFrame, String url) {
    if (!forMainFrame || this.url == null || !this.url.equals(url)) return false;
    failed = true;
    return true;
  }
}
