package lv.sollevel.webfeature;

public final class R {
  private R() {
  }
}
