package lv.sollevel.commonfeature;

public final class R {
  private R() {}
}
