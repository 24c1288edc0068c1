package lv.sollevel.authlogic;

public final class R {
  private R() {}
}
