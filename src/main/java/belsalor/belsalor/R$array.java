package belsalor.belsalor;

/**
 * Empty resource holder class with no members declared.
 */
public final class R$array {
}
