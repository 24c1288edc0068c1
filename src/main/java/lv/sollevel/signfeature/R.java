package lv.sollevel.signfeature;

public final class R {
  private R() {
  }
}
