package lv.sollevel.networklogic;

public final class R {
  private R() {}
}
