package lv.sollevel.webviewfeature;

public final class R {
  private R() {
  }
}
