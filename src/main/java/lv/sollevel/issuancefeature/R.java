package lv.sollevel.issuancefeature;

public final class R {
  private R() {}
}
