package go.vffxray.gojni;

public final class R {
    private R(){}
}
