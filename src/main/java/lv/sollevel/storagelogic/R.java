package lv.sollevel.storagelogic;

public final class R {
  private R() {
  }
}
