package lv.sollevel.uilogic;

public final class R {
  private R() {
  }
}
