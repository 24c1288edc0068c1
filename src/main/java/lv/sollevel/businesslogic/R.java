package lv.sollevel.businesslogic;

public final class R {
  private R() {}
}
