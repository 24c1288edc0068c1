package lv.sollevel.corelogic;

public final class R {
  private R() {}
}
