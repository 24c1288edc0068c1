package lv.sollevel.startupfeature;

public final class R {
  private R() {
  }
}
