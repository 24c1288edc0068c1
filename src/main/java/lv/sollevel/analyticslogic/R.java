package lv.sollevel.analyticslogic;

public final class R {
  private R() {}
}
