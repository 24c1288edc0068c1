package eu.europa.ec.eudi.status;

public final class R {
    private R() {
    }
}
