package lv.sollevel.dashboard;

public final class R {
  private R() {}
}
