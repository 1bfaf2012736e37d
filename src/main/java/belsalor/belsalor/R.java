package belsalor.belsalor;

public final class R {
}
