package lv.sollevel.assemblylogic;

public final class R {
  private R() {}
}
